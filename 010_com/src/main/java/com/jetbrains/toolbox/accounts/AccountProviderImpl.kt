/*
 * Manages the OAuth accounts of one provider: it keeps the account list in a state flow, stores
 * each account's token as compact JSON in the keychain, and refreshes tokens against the
 * provider's refresh endpoint. A login starts with initiateLogin, which publishes a pending
 * client; a redirect URI accepted by canHandle is then handed to handle, which processes the
 * response inside a fresh download session. Token reads go through getToken and refreshIfNeeded,
 * which both hold refreshMutex for the whole read, refresh and store sequence. Subclasses supply
 * the refresh request, the merging of new tokens, and the account timestamp updates.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.keychain.resetInKeychain
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.toOAuthResponse
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.coroutines.flow.getAndUpdateInPlace
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.manager.Keychain
import com.jetbrains.toolbox.network.Authorizer
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.getSession

import java.net.URI

import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

import org.tinylog.kotlin.Logger

internal abstract class AccountProviderImpl<A : Account, SAT : SecureAccountToken>(
    override val id: String,
    override val displayName: String,
    private val urlHost: String,
    private val urlPrefix: String,
    private val tokenSerializer: KSerializer<SAT>,
    private val keychain: Keychain,
    private val downloadManager: DownloadManager,
    protected val clock: Clock,
    private val clientProvider: ClientProvider,
    protected val coroutineScope: CoroutineScope,
) : AccountProvider<A, SAT> {
    /**
     * Held across read, refresh and keychain write, so a second caller waits and then reads the
     * token the first caller already stored.
     */
    private val refreshMutex = Mutex()

    private val _authClient = MutableStateFlow<OAuth2Client?>(null)
    /**
     * Emits the pending client's base URL, or null when no login is in progress.
     */
    override val authState = _authClient.mapState { it?.baseUrl }

    internal val _accounts = MutableStateFlow(emptyList<A>())
    override val accounts = _accounts.asStateFlow()

    protected val _authEvent = MutableSharedFlow<AuthEvent>()
    override val authEvent = _authEvent.asSharedFlow()

    /**
     * Built on the shared jsonx settings, with pretty printing off so each token is stored as a
     * single compact line.
     */
    private val tokenJson = Json(jsonx) { prettyPrint = false }

    override val authorizer: Authorizer = AccountAuthorizer(this)

    /**
     * How long a client created by initiateLogin stays available to receive a response.
     */
    private val LOGIN_ATTEMPT_TTL = 15.toDuration(DurationUnit.MINUTES)

    protected abstract fun createRefreshConfiguration(account: A): RefreshConfiguration
    protected abstract fun updateToken(token: SAT, oauthToken: OAuth2Token): SAT
    protected abstract fun updateAccountTimestamp(
        account: A,
        tokenUpdateTime: Instant,
        refreshExpiresIn: Duration?
    ): A
    /**
     * By default the account is returned unchanged.
     */
    protected open suspend fun updateAccountFromToken(account: A, token: SAT): A = account
    protected abstract suspend fun handle(token: OAuth2Token, authConfiguration: AuthConfiguration)

    private fun readTokenFromKeychain(accountId: String): SAT {
        // All three keychain operations use the same service name from providerName, so changing
        // it would hide tokens that are already stored.
        val tokenString = keychain.fetchFromKeychain(accountId, providerName(this))
            ?: throw LoginRequiredException("No token stored for account $accountId or reading it was prohibited")

        return try {
            tokenJson.decodeFromString(tokenSerializer, tokenString)
        } catch (ex: Exception) {
            // A missing token and an unparseable token both surface as LoginRequiredException,
            // which getToken handles by resetting the account timestamp.
            throw LoginRequiredException("Couldn't parse token for account $accountId", ex)
        }
    }

    private fun storeTokenInKeychain(accountId: String, token: SAT) {
        val serialized = tokenJson.encodeToString(tokenSerializer, token)
        keychain.writeToKeychain(accountId, serialized, providerName(this))
    }

    private fun removeTokenFromKeychain(accountId: String) {
        keychain.resetInKeychain(accountId, providerName(this))
    }

    private fun providerName(provider: AccountProvider<*, *>) = "Toolbox: ${provider.id}"

    private suspend fun fetchRefreshedToken(config: RefreshConfiguration, refreshToken: String): OAuth2Token {
        val start = clock.now()

        // The session comes from the caller's coroutine context, for example the one installed by
        // handle(response).
        val session = coroutineContext.getSession()

        // Because the right-hand map wins, refresh_token replaces any entry with the same key in
        // config.parameters.
        val parameters = config.parameters + mapOf("refresh_token" to refreshToken)

        val (result, data) = try {
            when (config.contentType) {
                RefreshConfiguration.ContentType.FORM_URL_ENCODED -> session.post(
                    config.refreshUrl,
                    parameters,
                    config.authorization
                )
                // Both variants pass config.authorization.
                RefreshConfiguration.ContentType.JSON -> session.post(
                    config.refreshUrl,
                    parameters.toJsonObject(),
                    config.authorization
                )
            }
        } catch (t: Throwable) {
            // Rethrows cancellation as it is, so a cancelled caller doesn't receive a
            // NetworkConnectivityException.
            currentCoroutineContext().ensureActive()
            val errorText = "Failed to receive OAuth2 tokens: ${t.message}"
            Logger.warn(t, errorText)
            throw NetworkConnectivityException(errorText, t)
        }

        val responseText = data.toString(Charsets.UTF_8)

        // Mapping: Failed and any other unexpected result mean the user must log in again, while
        // NotConnected is a connectivity problem the caller can retry.
        when (result) {
            is DownloadResult.Failed -> throw LoginRequiredException(
                "Failed to refresh OAuth2 token: ${result.error}: $responseText"
            )
            is DownloadResult.NotConnected -> throw NetworkConnectivityException(
                "Couldn't connect to ${config.refreshUrl}: ${result.error}"
            )
            is DownloadResult.Downloaded -> { /* Do nothing */ }
            else -> throw LoginRequiredException("Unexpected error: $result")
        }

        val jsonObject = try {
            jsonx.parseToJsonElement(responseText).jsonObject
        } catch (ex: Exception) {
            throw LoginRequiredException("Auth server reply <$responseText> is not a valid JSON object", ex)
        }

        // A body with an error key is rejected even when the download itself succeeded.
        if (jsonObject.containsKey("error")) {
            throw LoginRequiredException("Auth server responded with an error: $responseText")
        }

        return try {
            // Turn the relative expiry into an absolute instant, counted from the request start
            jsonx.decodeFromJsonElement(OAuth2Token.serializer(), jsonObject)
                .let { it.copy(expiresAt = it.expiresIn?.let { expiresIn -> start.plus(expiresIn) }) }
        } catch (ex: Exception) {
            throw LoginRequiredException("Auth server reply <$responseText> couldn't be parsed to an OAuth2 token", ex)
        }
    }

    private suspend fun refreshStoreAndGetToken(account: A, storedToken: SAT): SAT {
        Logger.debug("Refreshing OAuth token for $displayName / ${account.id}")

        val refreshToken = storedToken.refreshToken

        if (refreshToken.isBlank()) {
            throw LoginRequiredException("Stored refresh token is blank")
        }

        // Captured before the network call, so the recorded update time is the start of the
        // refresh, not its end.
        val refreshStart = clock.now()
        val config = createRefreshConfiguration(account)
        val refreshedOAuth2Token = fetchRefreshedToken(config, refreshToken)
        val token = updateToken(storedToken, refreshedOAuth2Token)
        // updateAccountFromToken runs first, so the timestamp update applies to an account that
        // already reflects the new token.
        val updatedAccount = updateAccountTimestamp(
            updateAccountFromToken(account, token),
            refreshStart,
            refreshedOAuth2Token.refreshExpiresIn
        )
        updateAccount(account.id) { updatedAccount }
        storeTokenInKeychain(account.id, token)

        return token
    }

    /**
     * Selects the account by id and passes the current value to update; returning null drops it,
     * as logout does.
     */
    protected fun updateAccount(id: String, update: (A?) -> A?) =
        _accounts.getAndUpdateInPlace(update) { it.id == id }

    protected fun add(account: A, token: SAT, authConfiguration: AuthConfiguration) {
        // The token is written before the account is published, so a getToken call that sees the
        // new account can also find its token.
        storeTokenInKeychain(account.id, token)
        updateAccount(account.id) { account }
        // emit suspends, so it runs in a launched coroutine and add stays non-suspending.
        coroutineScope.launch {
            _authEvent.emit(AuthEvent.LoggedIn(this@AccountProviderImpl, account, authConfiguration))
        }
    }

    protected suspend fun handle(response: OAuth2Response): Boolean {
        // Returns false when no login is pending, for example after cancelLogin or once
        // LOGIN_ATTEMPT_TTL has passed.
        val client = _authClient.value ?: run {
            Logger.warn("Client doesn't exist, but got response, for provider ${providerName(this)}")
            return false
        }

        val session = downloadManager.createSession()
        // Running under the new session lets the response handling find it in its coroutine
        // context.
        return withContext(session) {
            handleResponse(client, response, this@AccountProviderImpl)
        }
    }

    override suspend fun getToken(id: String) = getToken(id, false)

    protected suspend fun getToken(
        id: String,
        allowStale: Boolean,
    ): SAT = refreshMutex.withLock {
        val account = getAccount(id)
            ?: throw LoginRequiredException("No such account: $id")

        try {
            // An expired account is only usable with allowStale, and then only with the token that
            // is already stored.
            if (account.expired) {
                if (allowStale) {
                    Logger.warn("Account $id has expired, retrieving the stale token")
                } else {
                    throw LoginRequiredException("Account $id has expired")
                }
            }

            val storedToken = readTokenFromKeychain(account.id)

            // Fast path: no network call is made when neither the account nor the stored token
            // asks for a refresh.
            if (!account.willExpire && !storedToken.considerExpired()) {
                return@withLock storedToken
            }

            try {
                refreshStoreAndGetToken(account, storedToken)
            } catch (ex: Exception) {
                // Checked first, so cancellation is never converted into a fallback to the stale
                // token.
                currentCoroutineContext().ensureActive()

                if (allowStale) {
                    Logger.warn(ex, "Couldn't refresh token for account $id, continuing with the stale token")
                    storedToken
                } else {
                    throw ex
                }
            }
        } catch (ex: LoginRequiredException) {
            // Any LoginRequiredException, including one from the refresh, records the current time
            // with a zero refresh lifetime before it is rethrown.
            updateAccount(account.id) { updateAccountTimestamp(account, clock.now(), Duration.ZERO) }
            Logger.error("Couldn't obtain a token for $displayName / ${account.id}: ${ex.message}")
            throw ex
        } catch (ex: Exception) {
            Logger.error(ex, "Couldn't obtain a token for $displayName / ${account.id}: ${ex.message}")
            throw ex
        }
    }

    override suspend fun refreshIfNeeded() {
        // Only accounts that will expire soon but haven't expired yet are refreshed here; expired
        // ones are left to getToken.
        val accountsToRefresh = _accounts.value.filter { it.willExpire && !it.expired }

        accountsToRefresh.forEach {
            Logger.debug("Refreshing account ${it.id} before it expires")

            try {
                // The lock is taken for each account separately, so getToken calls can run between
                // two refreshes. A failing account doesn't stop the loop.
                refreshMutex.withLock {
                    val storedToken = readTokenFromKeychain(it.id)
                    refreshStoreAndGetToken(it, storedToken)
                }
            } catch (ex: LoginRequiredException) {
                Logger.error(ex)
                updateAccount(it.id) { _ -> updateAccountTimestamp(it, clock.now(), Duration.ZERO) }
            } catch (ex: Exception) {
                currentCoroutineContext().ensureActive()
                Logger.error(ex)
            }
        }
    }

    fun initiateLogin(authConfiguration: AuthConfiguration): String {
        // A new login replaces any pending client, so a response meant for the older client is
        // then handled with the newer one.
        val client = clientProvider.createClient(authConfiguration)
        _authClient.value = client

        val authUrl = client.authUrl

        coroutineScope.launch {
            delay(LOGIN_ATTEMPT_TTL)
            // compareAndSet clears only this client: if initiateLogin ran again at minute 5, the
            // client created then is not cleared at minute 15 but at minute 20.
            _authClient.compareAndSet(client, null)
        }

        return authUrl
    }

    override fun cancelLogin() {
        _authClient.value = null
    }

    override suspend fun logout(id: String) {
        // The account leaves the list before its token is deleted; the previous value is passed on
        // to the logout notification.
        val accountBeforeLogout = updateAccount(id) { null }

        removeTokenFromKeychain(id)

        // The notification runs in a launched coroutine, so logout returns without waiting for
        // listeners.
        coroutineScope.launch {
            notifyLoggedOut(accountBeforeLogout, this@AccountProviderImpl)
        }
    }

    override fun canHandle(uri: URI): Boolean {
        // The host must match exactly and the path must begin with a slash followed by urlPrefix;
        // the query string is not checked here.
        return (uri.host == urlHost && uri.path.startsWith("/" + urlPrefix))
    }

    override suspend fun handle(uri: URI) {
        handle(uri.toOAuthResponse())
    }

    override fun tryLoadAccounts(accounts: List<Account>) =
        accounts.mapNotNull { tryCast(it) }
            .forEach { account -> updateAccount(account.id) { account } }

    protected abstract fun tryCast(account: Account): A?

    private fun Map<String, String>.toJsonObject(): JsonObject =
        mapValues { JsonPrimitive(it.value) }.let(::JsonObject)
}
