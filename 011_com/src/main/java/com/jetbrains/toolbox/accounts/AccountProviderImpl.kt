/*
 * Base class for an account provider that keeps the provider's accounts in a state flow, keeps
 * their tokens in an AuthManager, and adds Authorization headers to outgoing HTTP requests through
 * an interceptor. Subclasses decide which account serves a URI, how to cast and timestamp
 * accounts, and how to turn a finished OAuth token into an account. Login starts with
 * initiateLogin, which holds a pending OAuth client for a limited time. A redirect URI accepted by
 * canHandle is passed to handle, which completes the login through that client. Adding or removing
 * an account changes the list and the token store, then announces the change from a separate
 * coroutine.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.toOAuthResponse
import com.jetbrains.toolbox.common.coroutines.flow.getAndUpdateInPlace
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.network.AuthInterceptor
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.BlockingCalls
import java.io.IOException
import java.net.URI
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.tinylog.kotlin.Logger

abstract class AccountProviderImpl<A : Account, SAT : SecureAccountToken>(
    private val id: String,
    override val displayName: String,
    private val urlHost: String,
    private val urlPrefix: String,
    protected val downloadManager: BasicDownloadManager,
    val clock: Clock,
    private val clientProvider: ClientProvider,
    @Suppress("UNCHECKED_CAST") authManager: AuthManager<A, in SAT>,
    protected val coroutineScope: CoroutineScope
) : AccountProvider<A> {
    /**
     * The constructor accepts a manager for SAT or any supertype of SAT. The unchecked cast views
     * it as exactly AuthManager<A, SAT>, so the rest of the class works with one invariant type.
     * Erasure means nothing checks this cast at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    val authManager: AuthManager<A, SAT> = authManager as AuthManager<A, SAT>

    private val refreshMutex = Mutex()

    override val interceptor: AuthInterceptor = AuthInterceptor { chain ->
        val request = chain.request()

        // A request that already has an Authorization header is passed on unchanged, so a header
        // set by the caller is never replaced.
        if (request.header("Authorization") != null) {
            return@AuthInterceptor chain.proceed(request)
        }

        val uri = request.url.uri()

        // URIs that no account claims go out without authentication.
        val accountToInterceptUri = getAccountToInterceptUri(uri)
        if (accountToInterceptUri == null) {
            return@AuthInterceptor chain.proceed(request)
        }

        val account = accountToInterceptUri

        Logger.trace { "Intercepting request to '$uri' using account ${account.id}" }

        // OkHttp interceptors are synchronous, so the suspending lookup is bridged with
        // runBlocking on the BlockingCalls context. Unavailable becomes an IOException so that
        // OkHttp reports it as a failed call.
        when (val authResult = runBlocking { withContext(BlockingCalls) { authManager.get(account) } }) {
            is LookupResult.Unavailable -> throw IOException("couldn't get authorization header due to network issues: ${authResult.message}")
            is LookupResult.NotFound -> {
                val message = "Couldn't get authorization header: ${authResult.message}"
                Logger.error(message)
                // Stamps the account with the current time and a zero lifetime, the same thing
                // getAuthHeader does on NotFound.
                updateAccount(account.id) { acc ->
                    acc?.updateAccountTimestamp(clock.now(), Duration.ZERO)
                }
                // A 401 is built locally, and the request is never sent to the server.
                Response.Builder()
                    .code(401)
                    .message(message)
                    .protocol(Protocol.HTTP_1_1)
                    .header("Content-Length", "0")
                    .header("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate")
                    .request(request)
                    .body(ByteArray(0).toResponseBody())
                    .build()
            }

            is LookupResult.Found -> {
                val auth = authResult.value
                val requestWithAuth = request.newBuilder().header("Authorization", auth.value).build()
                val response = chain.proceed(requestWithAuth)

                if (response.code != 401) {
                    return@AuthInterceptor response
                }

                // The rejected response is closed so its connection is released before the chain
                // proceeds a second time.
                response.close()

                val refreshResult = runBlocking {
                    withContext(BlockingCalls) {
                        // The header that was just rejected is passed along with the account.
                        authManager.refreshAndGet(account, auth.value)
                    }
                }

                when (refreshResult) {
                    is LookupResult.Unavailable -> throw IOException("couldn't get authorization header due to network issues: ${refreshResult.message}")
                    is LookupResult.NotFound -> {
                        val message = "Couldn't refresh authorization header: ${refreshResult.message}"
                        Logger.error(message)
                        updateAccount(account.id) { acc ->
                            acc?.updateAccountTimestamp(clock.now(), Duration.ZERO)
                        }
                        Response.Builder()
                            .code(401)
                            .message(message)
                            .protocol(Protocol.HTTP_1_1)
                            .header("Content-Length", "0")
                            .header("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate")
                            .request(requestWithAuth)
                            .body(ByteArray(0).toResponseBody())
                            .build()
                    }

                    is LookupResult.Found -> {
                        val refreshedAuth = refreshResult.value

                        // The retry is built from the original request, which had no Authorization
                        // header, so addHeader leaves exactly one. A second 401 is returned as it
                        // is, so each request is refreshed and retried at most once.
                        chain.proceed(request.newBuilder().addHeader("Authorization", refreshedAuth.value).build())
                    }
                }
            }
        }
    }

    /**
     * Callers pass (now, Duration.ZERO) after a failed token lookup and (now, null) after a
     * successful refresh.
     */
    protected abstract fun A.updateAccountTimestamp(timestamp: Instant?, lifetime: Duration?): A

    /**
     * By default the refreshed header does not change the account.
     */
    protected open suspend fun updateAccountFromAuth(account: A, auth: String): A = account

    protected abstract suspend fun handle(token: OAuth2Token, authConfiguration: AuthConfiguration)

    protected abstract fun getAccountToInterceptUri(uri: URI): A?

    fun updateAccount(id: String, update: (A?) -> A?): A? = _accounts.getAndUpdateInPlace(update) { acc -> acc.id == id }

    /**
     * The token is stored before the account appears in the list, so a reader who sees the account
     * can look up its token. The emit runs in its own coroutine because emit on a
     * MutableSharedFlow without a buffer suspends until every subscriber has received the event.
     */
    suspend fun add(account: A, token: SAT, authConfiguration: AuthConfiguration) {
        authManager.store(account.id, token)
        updateAccount(account.id) { account }
        coroutineScope.launch {
            _authEvent.emit(AuthEvent.LoggedIn(this@AccountProviderImpl, account, authConfiguration))
        }
    }

    private val LOGIN_ATTEMPT_TTL = 15.minutes

    /**
     * Holds the OAuth client of the login in progress, or null. authState exposes that client's
     * baseUrl, which is null when no login is pending.
     */
    private val _authClient = MutableStateFlow<OAuth2Client?>(null)
    override val authState: StateFlow<String?> = _authClient.mapState { client -> client?.baseUrl }

    private val _accounts = MutableStateFlow<List<A>>(emptyList())
    override val accounts: StateFlow<List<A>> = _accounts.asStateFlow()

    private val _authEvent = MutableSharedFlow<AuthEvent>()
    override val authEvent: SharedFlow<AuthEvent> = _authEvent.asSharedFlow()

    init {
        // Keep stored accounts in sync with refreshed authorization
        coroutineScope.launch {
            // Refresh events for ids that are not in the list are ignored. Each update runs in its
            // own coroutine, so a slow updateAccountFromAuth does not hold up the collection of
            // later events.
            authManager.refreshFlow.collect { authRefreshEvent ->
                val account = getAccount(authRefreshEvent.accountId) ?: return@collect
                coroutineScope.launch {
                    val updatedAccount = updateAccountFromAuth(account, authRefreshEvent.authorizationHeader)
                        .updateAccountTimestamp(clock.now(), null)
                    // acc?.let keeps an account that was removed in the meantime, for example by
                    // logout, from being added back.
                    updateAccount(account.id) { acc -> acc?.let { updatedAccount } }
                }
            }
        }
    }

    /**
     * Returns false when no login is pending, for example after cancelLogin or after the login
     * timed out. Otherwise the pending client handles the response inside a download-manager
     * session.
     */
    protected suspend fun handle(response: OAuth2Response): Boolean {
        val client = _authClient.value
        if (client == null) {
            Logger.warn("Client doesn't exist, but got response, for provider $displayName")
            return false
        }
        return withContext(downloadManager.createSession()) {
            client.handleInSession(response, this@AccountProviderImpl)
        }
    }

    override suspend fun getAuthHeader(id: String, forceRefresh: Boolean): AuthHeader {
        val account = getAccount(id) ?: throw LoginRequiredException("No such account: $id")
        if (account.expired) {
            throw LoginRequiredException("Session has expired for account: $id")
        }
        // With forceRefresh false, a token found in the store is refreshed only if its expiresAt
        // has passed. For example, expiresAt 10:00 with now 10:05 triggers refreshAndGet. A token
        // with a null expiresAt is always used as it is.
        val tokenResult = if (forceRefresh) {
            authManager.refreshAndGet(account)
        } else {
            when (val token = authManager.get(account)) {
                is LookupResult.Unavailable -> token
                is LookupResult.NotFound -> token
                is LookupResult.Found -> {
                    if (token.value.expiresAt != null && token.value.expiresAt < clock.now()) {
                        authManager.refreshAndGet(account)
                    } else {
                        token
                    }
                }

            }

        }

        // A network failure becomes NetworkConnectivityException. A missing token stamps the
        // account with a zero lifetime and then requires a new login.
        when (tokenResult) {
            is LookupResult.Unavailable -> throw NetworkConnectivityException(tokenResult.message)
            is LookupResult.NotFound -> {
                updateAccount(id) {
                    it?.updateAccountTimestamp(clock.now(), Duration.ZERO)
                }
                throw LoginRequiredException(tokenResult.message)
            }

            is LookupResult.Found -> {
                return tokenResult.value
            }
        }
    }

    protected fun initiateLogin(authConfiguration: AuthConfiguration): String {
        val client = clientProvider.createClient(authConfiguration)
        // A new login replaces any client that is still pending.
        _authClient.value = client

        // Drop the client if the login isn't completed in time
        coroutineScope.launch {
            delay(LOGIN_ATTEMPT_TTL)
            // compareAndSet clears only this client. For example, if a login starts at minute 0
            // and a second one at minute 10, the first timer fires at minute 15, finds the second
            // client and leaves it alone. The second client is dropped at minute 25.
            _authClient.compareAndSet(client, null)
        }

        return client.authUrl
    }

    override fun cancelLogin() {
        // Any timer still waiting for the dropped client later finds that compareAndSet fails, and
        // it does nothing.
        _authClient.value = null
    }

    override suspend fun logout(id: String) {
        // The account leaves the list before its token is removed. The listeners are notified in a
        // separate coroutine with the value that updateAccount returned.
        val account = updateAccount(id) { null }
        authManager.remove(id)
        coroutineScope.launch {
            notifyLogout(account, this@AccountProviderImpl)
        }
    }

    override fun canHandle(uri: URI): Boolean {
        // The host must match exactly, and the path must start with "/" followed by urlPrefix.
        return uri.host == urlHost && uri.path.startsWith("/$urlPrefix")
    }

    override suspend fun handle(uri: URI) {
        handle(uri.toOAuthResponse())
    }

    override fun tryLoadAccounts(accounts: List<Account>) {
        // Accounts that tryCast rejects are skipped. Each accepted account replaces any existing
        // entry with the same id.
        accounts.mapNotNull { tryCast(it) }.forEach { updateAccount(it.id) { _ -> it } }
    }

    protected abstract fun tryCast(account: Account): A?

}
