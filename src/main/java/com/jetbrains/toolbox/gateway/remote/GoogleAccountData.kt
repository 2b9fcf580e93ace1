package com.jetbrains.toolbox.gateway.remote

import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.GoogleAccount
import kotlinx.serialization.Serializable

/**
 * Data class for Google account authentication.
 * Contains the account information and authorization data.
 */
@Serializable
data class GoogleAccountData(
    val account: GoogleAccount,
    val authorization: AuthToken
)
