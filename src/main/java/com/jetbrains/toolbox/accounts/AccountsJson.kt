/*
 * Serializable account list that is empty when the field is absent.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.Serializable

@Serializable
class AccountsJson(private val accounts: List<Account> = emptyList())
