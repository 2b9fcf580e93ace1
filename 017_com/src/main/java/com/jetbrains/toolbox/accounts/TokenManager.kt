package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.errorResult
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import org.tinylog.kotlin.Logger

/**
 * Stores, loads and refreshes the tokens of accounts.
 *
 * Please override the following methods to make sure that [TokenManager] can update the tokens:
 * - [updateToken] to update the [SAT] with the new [OAuth2Token]
 * - [markTokenExpired] to mark the [SAT] as expired
 * - [updateRefreshTimestamp] to update the last refresh timestamp
 *
 * @param keychain the keychain to use for storing the tokens.
 * @param oAuth2Client [CachedValue] which lazily initialises [OAuth2Client] which can be used
 *                        to authenticate with JetBrains API.
 */
abstract class TokenManager<A: Account, SAT : SecureAccountToken>(
    private val keychain: Keychain,
    private val oAuth2Client: CachedValue<out OAuth2Client>
) {

    /**
     * The serializer for the token to be used to encode the token.
     */
    abstract val serializer: KSerializer<SAT>

    private val refreshMutex = Mutex()

    /**
     * Returns the token for this manager.
     * Takes care to refresh tokens if necessary.
     */
    suspend fun getStoredToken(
        session: DownloadSession,
        account: A,
        forceRenew: Boolean
    ): SAT {
        try {
            val storedToken = fetchToken(account) ?: throw AuthorizationRejectionException("No token found")
            val token = refreshMutex.withLock {
                doGetToken(session, storedToken, account, forceRenew)
            }
            saveToken(account, token)
            markTokenExpired(account, false)
            return token
        } catch (e: Throwable) {
            handleNetworkConnectivityException(e)
            handleAuthorizationRejectionException(account, e)

            errorResult("Failed to fetch a new token: ${e.message ?: ""}", e)
        }
    }

    /**
     * Refreshes the [SecureAccountToken] of the given [Account], even if it is not expired yet.
     * @returns the refreshed token.
     */
    suspend fun refreshToken(
        session: DownloadSession,
        token: SAT,
        account: A
    ): SAT = refreshMutex.withLock {
        doGetToken(session, token, account, true)
    }

    protected abstract fun updateToken(oldToken: SAT, newToken: OAuth2Token): SAT

    /**
     * Always forwarded to the [OAuth2Client].
     * @see [OAuth2Client.getAuthUrl]
     */
    suspend fun getAuthUrl(): String {
        return oAuth2Client.await().getAuthUrl()
    }

    /**
     * Always forwarded to the [OAuth2Client].
     * @see [OAuth2Client.getAccessToken]
     */
    suspend fun getAccessToken(session: DownloadSession, response: OAuth2Response): OAuth2Token {
        return oAuth2Client.await().getAccessToken(session, response)
    }

    /**
     * Always forwarded to the [OAuth2Client].
     * @see [OAuth2Client.getRefreshToken]
     */
    private suspend fun getRefreshToken(session: DownloadSession, refreshToken: String): OAuth2Token {
        return oAuth2Client.await().getRefreshToken(session, refreshToken)
    }

    protected abstract fun markTokenExpired(account: A, expired: Boolean)
    protected abstract fun updateRefreshTimestamp(account: A, lastRefreshedAt: Long, refreshExpiresIn: Long? = null)

    /**
     * Makes sure that a valid token is returned.
     * Refreshes the token when it is expired or almost expired.
     * @param token the token to be evaluated.
     * @param forceRenew if true the token is renewed even if it is not expired.
     */
    @Suppress("TooGenericExceptionCaught")
    internal suspend fun doGetToken(
        session: DownloadSession,
        token: SAT,
        account: A,
        forceRenew: Boolean = false,
    ): SAT {

        if (!token.isExpiredOrAlmostExpired() && !forceRenew) {
            return token
        }

        Logger.info("Refreshing token")

        val refreshToken = token.refreshToken.takeIf { it.isNotBlank() }
            ?: throw AuthorizationRejectionException("No refresh token found")

        val now = Instant.now().epochSecond

        val newExchangedToken = getRefreshToken(session, refreshToken)
        val newToken = updateToken(token, newExchangedToken)

        updateRefreshTimestamp(account, now, newExchangedToken.refreshExpiresIn)
        if (newToken.isExpiredOrAlmostExpired()) {
            throw AuthorizationRejectionException("Provided token is ${newExchangedToken.expiresIn} second old")
        }
        return newToken
    }


    private fun handleAuthorizationRejectionException(account: A, t: Throwable) {
        if (t is AuthorizationRejectionException) {
            Logger.warn(t) { "Authorization failed: ${t.message}" }
            markTokenExpired(account, true)
        }
    }

    private fun handleNetworkConnectivityException(t: Throwable) {
        if (t is NetworkConnectivityException) {
            Logger.warn(t) { "Fetching auth token resulted in a network connectivity issue" }
        }
    }

    /**
     * Saves the token for this account as json in the keychain.
     */
    fun saveToken(account: A, token: SAT) {
        val jsonToken = jsonx.encodeToString(serializer,token)
        val service = serviceName(account)
        keychain.writeToKeychain(account.id,jsonToken, service)
    }

    /**
     * Returns the stored token for this account, or null if there is none.
     */
    private fun fetchToken(account: A): SAT? {
        val service = serviceName(account)
        val loadedToken = keychain.fetchFromKeychain(account.id, service) ?: return null
        return jsonx.decodeFromString(serializer, loadedToken)
    }

    /**
     * Removes the specific stored token.
     */
    fun removeToken(account: Account) {
        val service = serviceName(account)
        keychain.resetInKeychain(account.id, service)
    }

    /**
     * Returns the service name for this account.
     */
    private fun serviceName(account: Account): String {
        return "com.jetbrains.toolbox-accessManager-${account.provider.id}"
    }

}
