/*
 * Base class for an OAuth-backed account provider. It keeps the known accounts and the pending
 * login client in state flows, exchanges an OAuth redirect or code for a token that subclasses
 * store through add, and supplies authorization headers both to getAuth callers and to an OkHttp
 * interceptor. A login begins with initiateLogin, which publishes a client for 15 minutes;
 * handle(OAuth2Response) then consumes that client's code. Token lookup and refresh go through
 * authManager. When no token can be obtained, the account is marked expired by passing the current
 * time and Duration.ZERO to updateAccountTimestamp. Login, logout and rejection are reported on
 * authEvent.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.toOAuthResponse
import com.jetbrains.toolbox.common.coroutines.flow.getAndUpdateInPlace
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.network.AuthInterceptor
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.BlockingCalls
import com.jetbrains.toolbox.network.ContinueProcessing
import com.jetbrains.toolbox.network.InterruptFurtherProcessing
import com.jetbrains.toolbox.network.UnauthorizedResponseAuthInterceptorCustomizer

import java.io.IOException
import java.net.URI

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Instant
import kotlinx.datetime.toDeprecatedInstant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

import org.tinylog.kotlin.Logger

internal abstract class AccountProviderImpl<A : Account, SAT : SecureAccountToken>(
  open val id: String,
  override val displayName: String,
  private val urlHost: String,
  private val urlPrefix: String,
  protected val downloadManager: BasicDownloadManager,
  protected val clock: Clock,
  private val clientProvider: ClientProvider,

  authManager: AuthManager<A, in SAT>,

  protected val coroutineScope: CoroutineScope,
  protected val unauthorizedResponseAuthInterceptorCustomizer: UnauthorizedResponseAuthInterceptorCustomizer? = null,
) : AccountProvider<A> {
  /**
   * The constructor takes AuthManager<A, in SAT>; this unchecked cast narrows it to SAT so that
   * store can be called with this provider's tokens.
   */
  protected val authManager = authManager as AuthManager<A, SAT>

  /**
   * Holds the client of the pending login, or null when no login is in progress;
   * handle(OAuth2Response) needs it to exchange a code.
   */
  private val _authClient = MutableStateFlow<OAuth2Client?>(null)

  /**
   * Null while no login is pending, otherwise the base URL of the pending client.
   */
  override val authState = _authClient.mapState { it?.baseUrl }

  private val _accounts = MutableStateFlow<List<A>>(emptyList())
  override val accounts: StateFlow<List<A>> = _accounts.asStateFlow()

  /**
   * With no replay and no buffer, emit suspends until every subscriber takes the event, and an
   * event emitted with no subscriber is lost; add and logout emit from a launched coroutine so
   * they do not wait on collectors.
   */
  protected val _authEvent = MutableSharedFlow<AuthEvent>()
  override val authEvent: SharedFlow<AuthEvent> = _authEvent.asSharedFlow()

  init {
    // Runs for the lifetime of coroutineScope; each refresh request for a known account triggers
    // authManager.get, while a null or unknown id is only logged.
    coroutineScope.launch {
      this@AccountProviderImpl.authManager.refreshFlow.collect { value ->
        val account = value.accountId?.let { getAccount(it) }
        if (account != null) {
          Logger.trace { "Refreshing account (${account.id}), requested on behalf of ${value.caller}." }
          this@AccountProviderImpl.authManager.get(account)
        } else {
          Logger.warn { "Attempting to refresh unknown account (${value.accountId}), requested on behalf of ${value.caller}." }
        }
      }
    }
  }

  /**
   * Called here only with the current time and Duration.ZERO, from getAuth on NotFound and from
   * expire, to mark an account as expired.
   */
  protected abstract fun updateAccountTimestamp(account: A, now: Instant?, sessionTtl: Duration?): A

  /**
   * How long a client published by initiateLogin stays usable before it is cleared.
   */
  private val LOGIN_ATTEMPT_TTL = 15.minutes

  /**
   * By default the account is returned unchanged.
   */
  protected open suspend fun updateAccountFromAuth(account: A, auth: String) = account

  /**
   * Receives the token from the code exchange in handle(OAuth2Response), together with the
   * configuration of the client that made the exchange.
   */
  protected abstract suspend fun handle(token: OAuth2Token, authConfiguration: AuthConfiguration)

  /**
   * Selects the account whose token the interceptor attaches; null lets the request pass
   * untouched.
   */
  protected abstract fun getAccountToInterceptUri(uri: URI): A?

  protected fun updateAccount(id: String, update: (A?) -> A?): A? =
    _accounts.getAndUpdateInPlace(update) { account -> account.id == id }

  /**
   * The token is stored before the account is published to accounts, so a collector that sees the
   * new account can already look up its token.
   */
  protected suspend fun add(account: A, token: SAT, authConfiguration: AuthConfiguration) {
    authManager.store(account.id, token)

    updateAccount(account.id) { account }

    coroutineScope.launch {
      _authEvent.emit(AuthEvent.LoggedIn(this@AccountProviderImpl, account, authConfiguration))
    }
  }

  /**
   * Returns false immediately when no login is pending, for example after cancelLogin or once the
   * 15-minute window has passed.
   */
  protected suspend fun handle(response: OAuth2Response): Boolean {
    val client = _authClient.value

    if (client == null) {
      Logger.warn("Client doesn't exist, but got response, for provider $displayName")
      return false
    }

    // The exchange runs in a session context created by the download manager.
    return withContext(downloadManager.createSession()) {
      // Returns true only when the token was fetched and handed over; every failure cancels the
      // pending login.
      try {
        val token = client.fetchFromCode(response)
        handle(token, client.authConfiguration)
        true
      } catch (rejection: AuthorizationRejectionException) {
        Logger.warn(rejection, "The authorization request to ${client.baseUrl} was rejected")
        cancelLogin()
        // Only an explicit rejection emits Rejected; other failures just cancel the login.
        _authEvent.emit(AuthEvent.Rejected(this@AccountProviderImpl))
        false
      } catch (throwable: Throwable) {
        // Rethrows if this coroutine was cancelled, so cancellation is not logged and swallowed as
        // a login failure.
        coroutineContext.ensureActive()
        Logger.error(throwable, "Failed to log in to ${client.baseUrl} due to an unhandled error")
        cancelLogin()
        false
      }
    }
  }

  /**
   * Unknown or expired accounts fail before any lookup; forceRefresh always refreshes, otherwise
   * the stored token is reused until its expiresAt has passed.
   */
  override suspend fun getAuth(id: String, forceRefresh: Boolean): AuthToken {
    val account = getAccount(id) ?: throw LoginRequiredException("No such account: $id")
    if (account.expired) {
      throw LoginRequiredException("Session has expired for account: $id")
    }

    val response = when {
      forceRefresh -> authManager.refreshAndGet(account)
      else -> authManager.get(account).let {
        if (it !is LookupResult.Found) {
          return@let it
        }

        val expiresAt = it.value.expiresAt
        when {
          expiresAt == null -> it // The token never expires
          // Strict comparison: a token expiring at 10:00 is refreshed at 10:05 but still reused at
          // exactly 10:00.
          expiresAt < clock.now().toDeprecatedInstant() -> authManager.refreshAndGet(account)
          // The expiration timestamp has been exceeded
          else -> it // The token is still valid
        }
      }
    }

    return when (response) {
      is LookupResult.Found -> response.value
      is LookupResult.NotFound -> {
        // Marks the account expired before throwing, even if it already was.
        updateAccount(id) {
          it?.let { updateAccountTimestamp(it, clock.now().toDeprecatedInstant(), Duration.ZERO) }
        }

        throw LoginRequiredException(response.reason)
      }
      is LookupResult.Unavailable -> {
        // Connectivity problems leave the account state untouched.
        throw NetworkConnectivityException(response.reason)
      }
    }
  }

  /**
   * Any earlier pending client is replaced. The delayed compareAndSet clears only this client, so
   * with logins at minute 0 and minute 5, the first timer finds the second client at minute 15 and
   * does nothing, and the second timer clears it at minute 20.
   */
  protected fun initiateLogin(authConfiguration: AuthConfiguration): String {
    val client = clientProvider.createClient(authConfiguration)
    _authClient.value = client
    val url = client.authUrl

    coroutineScope.launch {
      delay(LOGIN_ATTEMPT_TTL)
      _authClient.compareAndSet(client, null)
    }

    return url
  }

  /**
   * Later OAuth responses then find no client and are rejected by handle.
   */
  override fun cancelLogin() {
    _authClient.value = null
  }

  /**
   * The account leaves the list before its token is removed; LoggedOut is emitted only if the id
   * was known.
   */
  override suspend fun logout(id: String) {
    val account = updateAccount(id) { null }

    authManager.remove(id)
    coroutineScope.launch {
      account?.let { _authEvent.emit(AuthEvent.LoggedOut(this@AccountProviderImpl, it)) }
    }
  }

  /**
   * A plain string prefix: with prefix "auth", "/auth/callback" matches, and so does "/authorize".
   */
  override suspend fun canHandle(uri: URI): Boolean =
    uri.host == urlHost && uri.path.startsWith("/$urlPrefix")

  override suspend fun handle(uri: URI) {
    handle(uri.toOAuthResponse())
  }

  /**
   * Starts a fresh login only to obtain the state parameter of its auth URL, so the response
   * matches the new client; state is null if the URL does not parse or has no state.
   */
  suspend fun login(authConfiguration: AuthConfiguration, code: String): Boolean {
    val authUrl = initiateLogin(authConfiguration)
    val state = authUrl.toUriOrNull()?.parseQuery()?.get("state")
    return handle(OAuth2Response(state = state, code = code, redirectUri = authConfiguration.redirectUrl))
  }

  /**
   * Accounts that tryCast rejects are skipped.
   */
  override open fun tryLoadAccounts(accounts: List<Account>) {
    accounts.mapNotNull { tryCast(it) }.forEach { account ->
      updateAccount(account.id) { account }
    }
  }

  protected abstract fun tryCast(account: Account): A?

  override val interceptor: AuthInterceptor = AuthInterceptor { chain ->
    val originalRequest = chain.request()
    // Read before the early return below, which forwards the request with this marker still
    // attached.
    val requireAuthHeader = originalRequest.header("X-Toolbox-Authorization-Required") == "true"
    if (originalRequest.header("Authorization") != null) {
      return@AuthInterceptor chain.proceed(originalRequest)
    }

    val uri = originalRequest.url.toUri()
    val account = getAccountToInterceptUri(uri) ?: return@AuthInterceptor chain.proceed(originalRequest)
    Logger.trace { "Intercepting request to '$uri' using account ${account.id}" }

    // The marker header is only meant for this interceptor and is not sent further
    val request = if (requireAuthHeader) {
      originalRequest.newBuilder().removeHeader("X-Toolbox-Authorization-Required").build()
    } else {
      originalRequest
    }

    // Requests that require authorization get a fake "unauthorized" response instead of being sent without it
    fun logAndProceedWithoutAuth(message: String): Response {
      Logger.warn(message)
      return if (requireAuthHeader) unauthorizedResponse(request, message) else chain.proceed(request)
    }

    // Expired accounts are not looked up and take the NotFound path; expire is then a no-op for
    // them.
    val result = if (!account.expired) {
      // The interceptor is synchronous, so the suspending lookup blocks the calling thread.
      runBlocking { authManager.get(account) }
    } else {
      LookupResult.NotFound("account expired")
    }

    when (result) {
      is LookupResult.Found -> {
        val auth = result.value
        val requestWithAuth = request.newBuilder()
          .header("Authorization", auth.header)
          .build()

        val response = chain.proceed(requestWithAuth)

        // Any status other than 401 is returned to the caller as is.
        if (response.code != 401) {
          return@AuthInterceptor response
        }

        // The access token for this account has expired
        response.close()

        // The customizer can take over: InterruptFurtherProcessing sends its own request instead
        // and skips the refresh, while ContinueProcessing falls through to the refresh.
        unauthorizedResponseAuthInterceptorCustomizer?.let { customizer ->
          val result = runBlocking(BlockingCalls) {
            customizer.customize(response, originalRequest)
          }
          when (result) {
            is InterruptFurtherProcessing -> return@AuthInterceptor chain.proceed(result.request)
            is ContinueProcessing -> Unit
          }
        }
        // Try to refresh the authorization header and attempt again
        val refreshedAuth = when (val refreshResult = runBlocking(BlockingCalls) {
          // Passes the token that just received the 401.
          authManager.refreshAndGet(account, auth)
        }) {
          is LookupResult.Found -> refreshResult.value
          is LookupResult.NotFound -> {
            // We couldn't update the authorization header even though it looked recoverable, let's send a fake "unauthorized"
            // response
            val message = "Couldn't refresh authorization header: ${refreshResult.reason}"
            Logger.error(message)
            expire(account)
            // The refreshed request is never sent; the caller gets a synthetic 401.
            return@AuthInterceptor unauthorizedResponse(requestWithAuth, message)
          }
          is LookupResult.Unavailable -> {
            // Something's gone wrong with network connectivity, raise an I/O exception
            throw IOException("couldn't get authorization header due to network issues: ${refreshResult.reason}")
          }
        }

        // One retry only, using the request without any Authorization header plus the refreshed
        // one; a second 401 expires the account but is still returned to the caller.
        chain.proceed(
          request.newBuilder()
            .addHeader("Authorization", refreshedAuth.header)
            .build()
        ).also {
          if (it.code == 401) {
            // Even the refreshed authorization header was rejected
            Logger.error(
              "Request to '$uri' failed with 401 after refreshing the authorization header; " +
              "expiring the session"
            )
            expire(account)
          }
        }
      }
      is LookupResult.NotFound -> {
        // A missing token expires the account, while Unavailable below does not.
        expire(account)
        logAndProceedWithoutAuth("Couldn't get authorization header: ${result.reason}")
      }
      is LookupResult.Unavailable -> {
        logAndProceedWithoutAuth("Couldn't get authorization header due to network issues: ${result.reason}")
      }
    }
  }

  /**
   * Synthetic 401 with an empty body and headers that forbid caching, so callers handle it like a
   * real server rejection.
   */
  private fun unauthorizedResponse(request: Request, message: String) =
    Response.Builder()
      .code(401)
      .message(message)
      .protocol(Protocol.HTTP_1_1)
      .header("Content-Length", "0")
      .header("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate")
      .request(request)
      .body(ByteArray(0).toResponseBody())
      .build()

  /**
   * Already-expired accounts are left as they are, so their expiry timestamp is not pushed forward
   * by repeated failures.
   */
  private fun expire(account: A) {
    updateAccount(account.id) {
      it?.let { if (!it.expired) updateAccountTimestamp(it, clock.now().toDeprecatedInstant(), Duration.ZERO) else it }
    }
  }
}
