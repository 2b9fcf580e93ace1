/*
 * Wraps a list of accounts so kotlinx.serialization can read and write it as one object.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.Serializable

/**
 * If the accounts field is missing from the input, decoding uses the default empty list.
 */
@Serializable
class AccountsJson(private val accounts:List<Account> = listOf())
