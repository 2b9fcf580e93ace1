package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.network.DownloadSession
import kotlinx.coroutines.CoroutineScope

interface JetBrainsAccountProvider : AccountProvider<JetBrainsAccount>, CoroutineScope {

    suspend fun switchAccount(account: Account)

    /**
     * @param forceRenew if true, forces renewal of the token
     */
    suspend fun getToken(session: DownloadSession, account: JetBrainsAccount, forceRenew: Boolean = false): SecureAccountToken

    /**
     * Returns a new token for the same account by using the refresh token.
     */
    suspend fun refreshToken(token: JetBrainsAccountSecureToken, session: DownloadSession, account: JetBrainsAccount): SecureAccountToken

    /**
     * Returns the URL used for manual authentication.
     */
    suspend fun getManualAuthUrl(): String

    /**
     * Tries to authenticate with the given IDE token.
     */
    suspend fun tryHandleIDEToken(ideToken: String): Boolean

    /**
     * Cancels any ongoing login process.
     */
    fun cancelLogin()
}
