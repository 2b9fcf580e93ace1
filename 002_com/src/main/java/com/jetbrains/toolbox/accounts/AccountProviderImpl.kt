/*
 * Keeps one provider's OAuth accounts in state flows, stores each account's token as compact JSON
 * in the keychain, and refreshes tokens through a refresh endpoint. A login starts with
 * initiateLogin, which records a pending client and returns its auth URL. A redirect URI accepted
 * by canHandle then reaches handle(uri), which exchanges the code and passes the token to the
 * subclass's handle. getToken and refreshIfNeeded run each read-refresh-store sequence under one
 * mutex. When a token cannot be obtained, they restamp the account with a zero lifetime. The
 * authorizer signs requests with the first account's token, and a 401 reply restamps that account
 * the same way.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.keychain.resetInKeychain
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.toOAuthResponse
import com.jetbrains.toolbox.common.coroutines.flow.getAndUpdateInPlace
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.network.Authorizer
import com.jetbrains.toolbox.network.AuthorizerException
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.network.session
import java.net.URI
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.Request
import okhttp3.Response
import org.tinylog.kotlin.Logger

/**
 * Subclasses supply refresh configuration, token merging, account timestamps, casting and login
 * completion; urlHost and urlPrefix decide which redirect URIs canHandle accepts.
 */
abstract class AccountProviderImpl<A : Account, SAT: SecureAccountToken>(
    override val id: String,
    override val displayName: String,
    private val urlHost: String,
    private val urlPrefix: String,
    private val tokenSerializer: KSerializer<SAT>,
    private val keychain: Keychain,
    private val downloadManager: DownloadManager,
    protected val clock: Clock,
    private val clientProvider: ClientProvider,
    protected val coroutineScope: CoroutineScope
) : AccountProvider<A, SAT> {
    /**
     * Held around each keychain read, refresh and store, so concurrent callers run one at a time
     * and a later caller reads the token the earlier one wrote.
     */
    private val refreshMutex = Mutex()
    /**
     * The pending login attempt's client, or null; handle(response) refuses responses while it is
     * null.
     */
    private val _authClient = MutableStateFlow<OAuth2Client?>(null)
    /**
     * Exposes only the client's baseUrl, which is null when no login is pending and also when the
     * client has no baseUrl.
     */
    override val authState = _authClient.mapState { it?.baseUrl }
    /**
     * Entries are matched by id in updateAccount, so each id keeps one entry.
     */
    private val _accounts = MutableStateFlow<List<A>>(emptyList())
    override val accounts = _accounts.asStateFlow()
    /**
     * A shared flow with no replay: emit waits until current subscribers receive the event, and an
     * event emitted with no subscribers is dropped, which is why emits are launched in
     * coroutineScope.
     */
    protected val _authEvent = MutableSharedFlow<AuthEvent>()
    override val authEvent = _authEvent.asSharedFlow()

    /**
     * Used for both encoding and decoding keychain tokens, so stored text and parsing stay in the
     * same format.
     */
    private val tokenJson = Json(jsonx) {
        prettyPrint = false
    }

    /**
     * Called on every refresh to give the URL, content type, parameters and authorization header
     * for the request.
     */
    protected abstract fun createRefreshConfiguration(account: A): RefreshConfiguration

    /**
     * The returned token is both written to the keychain and returned to the caller of the
     * refresh.
     */
    protected abstract fun updateToken(token: SAT, oauthToken: OAuth2Token): SAT

    /**
     * Receives the refresh expiry after a refresh, and Duration.ZERO with the current time when a
     * token cannot be obtained or a request gets a 401.
     */
    protected abstract fun updateAccountTimestamp(account: A, timestamp: Instant, expiresIn: Duration?): A

    /**
     * Runs during refresh before updateAccountTimestamp; the default leaves the account unchanged.
     */
    protected open suspend fun updateAccountFromToken(account: A, token: SAT): A {
        return account
    }

    /**
     * Completes a login after the code exchange; it runs inside a fresh download session, and any
     * failure it throws makes handle(response) cancel the login.
     */
    protected abstract suspend fun handle(
        token: OAuth2Token,
        authConfiguration: AuthConfiguration
    )

    /**
     * A missing entry and unparsable text both become LoginRequiredException, so callers treat
     * them like an ended login.
     */
    private fun readTokenFromKeychain(accountId: String): SAT {
        val tokenText = keychain.fetchFromKeychain(accountId, providerName(this))
            ?: throw LoginRequiredException("No token stored for account $accountId or reading it was prohibited")

        try {
            return tokenJson.decodeFromString(tokenSerializer, tokenText)
        } catch (e: Exception) {
            throw LoginRequiredException("Couldn't parse token for account $accountId", e)
        }
    }

    /**
     * Writes under the account id and the provider's service name, replacing any earlier token for
     * that id.
     */
    private fun storeTokenInKeychain(accountId: String, token: SAT) {
        val tokenText = tokenJson.encodeToString(tokenSerializer, token)
        keychain.writeToKeychain(accountId, tokenText, providerName(this))
    }

    private fun removeTokenFromKeychain(accountId: String) {
        resetInKeychain(keychain, accountId, providerName(this))
    }

    /**
     * The same service name is used for reading, writing and resetting, so all three address one
     * entry.
     */
    private fun providerName(provider: AccountProvider<*, *>) = "Toolbox: ${provider.id}"

    /**
     * The request start time is captured before posting, so if the request starts at T and the
     * reply gives expires_in of one hour, expiresAt is T plus one hour however long the reply
     * takes.
     */
    private suspend fun fetchRefreshedToken(
        config: RefreshConfiguration,
        refreshToken: String
    ): OAuth2Token {
        val requestTime = clock.now()
        // Requires a download session in the caller's coroutine context.
        val session = coroutineContext.session
        // Map plus keeps the right-hand value, so refresh_token overrides any same-named entry in
        // config.parameters.
        val params = config.parameters + mapOf("refresh_token" to refreshToken)
        val (result, bytes) = try {
            when (config.contentType) {
                // Both requests carry config.authorization.
                RefreshConfiguration.ContentType.FORM_URL_ENCODED -> session.post(config.refreshUrl, params, config.authorization, allowInsecure = false)

                RefreshConfiguration.ContentType.JSON -> session.post(config.refreshUrl, params.toJsonObject(), config.authorization, allowInsecure = false)
            }

        } catch (e: Throwable) {
            // Rethrows if the coroutine was cancelled, so cancellation is not reported as a
            // connectivity failure.
            coroutineContext.ensureActive()

            val message = "Failed to receive OAuth2 tokens: ${e.message}"
            Logger.warn(e, message)
            throw NetworkConnectivityException(message, e)
        }
        // Decoded before the result is inspected, so failure messages can include the server's
        // reply.
        val reply = String(bytes, Charsets.UTF_8)

        return when (result) {
            is DownloadResult.Downloaded -> {
                val jsonReply = try {
                    jsonx.parseToJsonElement(reply).jsonObject
                } catch (e: Exception) {
                    throw LoginRequiredException("Auth server reply <$reply> is not a valid JSON object", e)
                }

                // A reply carrying an "error" key counts as a login failure even though the
                // download succeeded.
                if ("error" in jsonReply) {
                    throw LoginRequiredException("Auth server responded with an error: $reply")
                }

                try {
                    val token = jsonx.decodeFromJsonElement(OAuth2Token.serializer(), jsonReply)
                    // expiresAt stays null when the reply has no expiresIn.
                    token.copy(expiresAt = token.expiresIn?.let { requestTime + it })
                } catch (e: Exception) {
                    throw LoginRequiredException(
                        "Auth server reply <$reply> couldn't be parsed to an OAuth2 token",
                        e
                    )
                }
            }

            is DownloadResult.Failed -> {
                // A server failure means the refresh token is unusable and login is required.
                throw LoginRequiredException("Failed to refresh OAuth2 token: ${result.error}: $reply")
            }

            is DownloadResult.NotConnected -> {
                // Connectivity failures keep their own type, so getToken does not restamp the
                // account for them.
                throw NetworkConnectivityException("Couldn't connect to ${config.refreshUrl}: ${result.error}")
            }

            else -> throw LoginRequiredException("Unexpected error: $result")
        }
    }

    /**
     * Nothing is changed until the refresh reply is parsed; the account list is then updated
     * before the new token is written to the keychain.
     */
    private suspend fun refreshStoreAndGetToken(account: A, storedToken: SAT): SAT {
        Logger.debug("Refreshing OAuth token for $displayName / ${account.id}")

        val refreshToken = storedToken.refreshToken

        // A blank refresh token fails without any network request.
        if (refreshToken.isBlank()) {
            throw LoginRequiredException("Stored refresh token is blank")
        }

        // This time, with refreshExpiresIn, stamps the account; the token's own expiry uses the
        // time taken inside fetchRefreshedToken.
        val requestTime = clock.now()
        val refreshConfig = createRefreshConfiguration(account)
        val tokenResponse = fetchRefreshedToken(refreshConfig, refreshToken)
        val newToken = updateToken(storedToken, tokenResponse)
        val updatedAccount = updateAccountFromToken(account, newToken)
        val refreshedAccount =
            updateAccountTimestamp(updatedAccount, requestTime, tokenResponse.refreshExpiresIn)
        updateAccount(account.id) { refreshedAccount }
        storeTokenInKeychain(account.id, newToken)
        return newToken
    }

    /**
     * The update receives the entry with that id, or null if none; logout returns null to remove
     * it.
     */
    protected fun updateAccount(id: String, update: (A?) -> A?): A? {
        return _accounts.getAndUpdateInPlace(update) { it.id == id }
    }

    /**
     * The token is stored before the account is published, so an observer that sees the account
     * can already read its token.
     */
    protected fun add(account: A, token: SAT, authConfiguration: AuthConfiguration) {
        storeTokenInKeychain(account.id, token)
        updateAccount(account.id) { account }
        coroutineScope.launch {
            _authEvent.emit(AuthEvent.LoggedIn(this@AccountProviderImpl, account, authConfiguration))
        }
    }

    /**
     * Returns true only when both the code exchange and the subclass's handling succeed.
     */
    protected suspend fun handle(response: OAuth2Response): Boolean {
        val client = _authClient.value

        if (client == null) {
            Logger.warn("Client doesn't exist, but got response, for provider ${providerName(this)}")
            return false
        }

        // Runs the exchange and the subclass handling in a new session from the download manager.
        return withContext(downloadManager.createSession()) {
            try {
                val token = client.fetchFromCode(response)
                handle(token, client.authConfiguration)
                true
            } catch (e: AuthorizationRejectionException) {
                cancelLogin()
                _authEvent.emit(AuthEvent.Rejected(this@AccountProviderImpl))
                Logger.warn(e, "The authorization request to ${client.baseUrl ?: "an unknown host"} was rejected")
                false
            } catch (t: Throwable) {
                // A cancelled coroutine rethrows here, leaving the pending client in place.
                coroutineContext.ensureActive()

                cancelLogin()
                Logger.error(t, "Failed to log in to ${client.baseUrl ?: "an unknown host"} due to an unhandled error")
                false
            }
        }
    }

    /**
     * Public callers never receive a stale token.
     */
    override suspend fun getToken(id: String) = getToken(id, allowStale = false)

    /**
     * With allowStale, an expired account or a failed refresh returns the stored token with a
     * warning instead of throwing.
     */
    protected suspend fun getToken(
        id: String,
        allowStale: Boolean
    ): SAT = refreshMutex.withLock {
        val account = getAccount(id) ?: throw LoginRequiredException("No such account: $id")

        try {
            // Without allowStale this throw reaches the LoginRequiredException handler below,
            // which restamps the account.
            if (account.expired) {
                if (allowStale) {
                    Logger.warn("Account $id has expired, retrieving the stale token")
                } else {
                    throw LoginRequiredException("Account $id has expired")
                }
            }

            val storedToken = readTokenFromKeychain(account.id)

            // Refreshes when either the account says it will expire or the token considers itself
            // expired; otherwise the stored token is returned unchanged.
            if (!account.willExpire && !storedToken.considerExpired()) {
                return@withLock storedToken
            }

            try {
                return@withLock refreshStoreAndGetToken(account, storedToken)
            } catch (e: Exception) {
                // Cancellation is rethrown even with allowStale, so the stale fallback is not used
                // after cancellation.
                coroutineContext.ensureActive()

                if (allowStale) {
                    Logger.warn(e, "Couldn't refresh token for account $id, continuing with the stale token")
                    return@withLock storedToken
                } else {
                    throw e
                }
            }
        } catch (e: LoginRequiredException) {
            // Updates the current entry, if it still exists, and records the current time with
            // a zero lifetime.
            updateAccount(account.id) { current ->
                current?.let { updateAccountTimestamp(it, clock.now(), Duration.ZERO) }
            }
            Logger.error("Couldn't obtain a token for $displayName / ${account.id}: ${e.message}")
            throw e
        } catch (e: Exception) {
            Logger.error(e, "Couldn't obtain a token for $displayName / ${account.id}: ${e.message}")
            throw e
        }
    }

    /**
     * Uses only the first account in the list.
     */
    override val authorizer = object : Authorizer {
        override suspend fun addAuthorization(
            downloadSession: DownloadSession,
            requestBuilder: Request.Builder
        ): Request.Builder {
            // With no accounts, requests fail with NoSub before any token lookup.
            val account = _accounts.value.firstOrNull()
                ?: throw AuthorizerException.NoSub

            val token = try {
                // getToken needs a session in its context for a refresh, so the caller's session
                // is installed here.
                withContext(downloadSession) {
                    getToken(account.id)
                }
            } catch (e: LoginRequiredException) {
                throw AuthorizerException.NoToken(account.id)
            } catch (e: Exception) {
                // Any failure other than a required login, including connectivity errors, is
                // reported as NoNetwork.
                throw AuthorizerException.NoNetwork
            }

            return requestBuilder.header("Authorization", token.authorizationHeader)
        }

        override fun process(response: Response) {
            // Only a 401 reply changes state; other codes are ignored.
            if (response.code != 401) {
                return
            }

            // Applies the same zero-lifetime stamping that getToken uses when login is required.
            accounts.value.firstOrNull()?.let { account ->
                updateAccount(account.id) { current ->
                    current?.let { updateAccountTimestamp(it, clock.now(), Duration.ZERO) }
                }
            }
        }
    }

    /**
     * Works on a snapshot of the list and takes the mutex once per account, so getToken callers
     * can run between accounts.
     */
    override suspend fun refreshIfNeeded() {
        _accounts.value.filter { it.willExpire && !it.expired }.forEach { account ->
            Logger.debug("Refreshing account ${account.id} before it expires")

            try {
                refreshMutex.withLock {
                    val storedToken = readTokenFromKeychain(account.id)
                    refreshStoreAndGetToken(account, storedToken)
                }
            } catch (e: LoginRequiredException) {
                // A required login restamps the account; other failures are only logged and the
                // loop moves to the next account.
                Logger.error(e)
                updateAccount(account.id) { current ->
                    current?.let { updateAccountTimestamp(it, clock.now(), Duration.ZERO) }
                }
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                Logger.error(e)
            }
        }
    }

    /**
     * How long a login attempt's client stays pending before it is cleared.
     */
    private val LOGIN_ATTEMPT_TTL = 15.minutes

    /**
     * Replaces any pending client, so a response that arrives later is exchanged with the newest
     * client.
     */
    fun initiateLogin(authConfiguration: AuthConfiguration): String {
        val client = clientProvider.createClient(authConfiguration)
        _authClient.value = client
        val authUrl = client.authUrl

        // Forget the pending client once the login attempt times out, unless another one replaced it
        coroutineScope.launch {
            delay(LOGIN_ATTEMPT_TTL)
            // Clears the client only if it is still this attempt's client, leaving a newer attempt
            // in place.
            _authClient.compareAndSet(client, null)
        }

        return authUrl
    }

    override fun cancelLogin() {
        _authClient.value = null
    }

    /**
     * Removes the account from the list and the keychain; LoggedOut is emitted only when an entry
     * existed.
     */
    override suspend fun logout(id: String) {
        val account = updateAccount(id) { null }
        removeTokenFromKeychain(id)
        coroutineScope.launch {
            account?.let { _authEvent.emit(AuthEvent.LoggedOut(this@AccountProviderImpl, it)) }
        }
    }

    /**
     * Returns null for accounts this provider does not own, which tryLoadAccounts then skips.
     */
    protected abstract fun tryCast(account: Account): A?

    override fun canHandle(uri: URI) =
        uri.host == urlHost && uri.path.startsWith("/${urlPrefix}")

    /**
     * Converts the redirect URI to a response; the Boolean result of handle is discarded.
     */
    override suspend fun handle(uri: URI) {
        handle(uri.toOAuthResponse())
    }

    /**
     * Accounts whose ids are already loaded are replaced by the given ones.
     */
    override fun tryLoadAccounts(accounts: List<Account>) {
        accounts
            .mapNotNull { tryCast(it) }
            .forEach { account -> updateAccount(account.id) { account } }
    }

    /**
     * Every value becomes a JSON string, so mapOf("a" to "1") gives {"a":"1"}.
     */
    private fun Map<String, String>.toJsonObject() = JsonObject(mapValues { JsonPrimitive(it.value) })

}
