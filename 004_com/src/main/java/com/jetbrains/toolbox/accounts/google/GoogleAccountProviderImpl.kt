/*
 * Runs a Google sign-in using a loopback redirect. A local HTTP server is started on a free port
 * and the browser is opened at the auth URL. The server's root route turns the redirect into an
 * OAuth response and passes it to handle. The token-level handle override reads the ID token
 * payload, checks the email domain, stores the account and ends the attempt. Each attempt owns a
 * coroutine scope kept in loginAttemptScope; replacing or clearing that scope cancels it, and
 * cancelling it stops that attempt's server.
 */
package com.jetbrains.toolbox.accounts.google

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthLandingAction
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.GoogleAccount
import com.jetbrains.toolbox.accounts.GoogleAccountProvider
import com.jetbrains.toolbox.accounts.GoogleAccountSecureToken
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.toOAuthResponse
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.network.BasicDownloadManager
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.util.createFromCall
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.text.Charsets
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

class GoogleAccountProviderImpl(
    clientProvider: ClientProvider,
    downloadManager: BasicDownloadManager,
    clock: Clock,
    authManager: AuthManager<GoogleAccount, in GoogleAccountSecureToken>,
    coroutineScope: CoroutineScope,
    private val jbaProvider: JetBrainsAccountProvider,
    private val urlHandler: UrlHandler,
) : AccountProviderImpl<GoogleAccount, GoogleAccountSecureToken>(
    name = "Google",
    identityProviderName = "Google",
    applicationId = "toolbox",
    providerId = "google",
    downloadManager = downloadManager,
    clock = clock,
    oauth2ClientProvider = clientProvider,
    authenticationManager = authManager,
    coroutineScope = coroutineScope
), GoogleAccountProvider {

    /**
     * Holds the scope of the login attempt in progress. Because it is swapped atomically, only one
     * caller gets a given old scope back, so only that caller cancels it.
     */
    private val loginAttemptScope = AtomicReference<CoroutineScope?>(null)

    override fun initiateLogin(
        landingAction: AuthLandingAction?,
        onLoggedIn: suspend () -> Unit
    ): String {
        val host = "127.0.0.1"
        // Pick a free local port for the loopback redirect server
        val port = ServerSocket(0).use { it.localPort }

        // The SupervisorJob is a child of the provider's job, so cancelling the provider scope
        // also stops this server. Sibling coroutines in the attempt do not cancel each other when
        // one fails.
        val jobScope = CoroutineScope(
            SupervisorJob(parent = coroutineScope.coroutineContext.job) +
                    CoroutineName("Google local oauth server") +
                    Dispatchers.IO
        )
        // Starting a new attempt cancels the previous attempt's scope, and its finally block then
        // stops the old server.
        loginAttemptScope.getAndSet(jobScope)?.cancel()

        val server = jobScope.embeddedServer(CIO, host = host, port = port) {
            routing {
                get("/") {
                    // Rebuilds the full request URL, query included, so toOAuthResponse can parse
                    // the redirect parameters.
                    val responseUrl = URI(URLBuilder.createFromCall(call).buildString())
                    val response = responseUrl.toOAuthResponse()
                    // Without a state value the request gets a 400 and is never passed to handle.
                    if (response.state == null) {
                        Logger.warn("Missing state parameter in Google login response")
                        call.respondText("Missing state parameter", status = HttpStatusCode.BadRequest)
                        return@get
                    }

                    val isSuccessful = handle(response)
                    if (isSuccessful) {
                        call.respondText(
                            "<html><body><h3>Authentication complete. You can close this window.</h3></body></html>",
                            ContentType.Text.Html
                        )

                        // This runs in the provider scope rather than jobScope, so it is not cut
                        // off when the attempt's scope is cancelled after login.
                        coroutineScope.launch {
                            onLoggedIn()
                        }
                    } else {
                        call.respondText(
                            "<html><body><h3>Authentication failed.</h3></body></html>",
                            ContentType.Text.Html
                        )
                    }
                }
                get("/...") {
                    // Any other path is logged and answered with 404 and has no effect on the
                    // login.
                    Logger.warn { "tried to call ${URLBuilder.createFromCall(call).buildString()}" }
                    call.respondText("Not found", status = HttpStatusCode.NotFound)
                }
            }
        }

        // The start call does not block (wait is false), so the method can go on to build and
        // return the URL while the server listens.
        server.start(false)

        // Stop the local server once the login attempt scope is cancelled
        jobScope.launch {
            try {
                awaitCancellation()
            } finally {
                // Gives in-flight requests a 1000 ms grace period and forces a stop after 2000 ms.
                server.stop(1000, 2000)
            }
        }

        val redirectUri = "http://$host:$port"
        Logger.info("Initiating Google login with loopback redirect to $redirectUri")
        // Passes the active JetBrains account's email as the email hint. It is null when there is
        // no active account or it is not a JetBrainsAccount.
        val jbaEmail = (jbaProvider.activeAccount.value as? JetBrainsAccount)?.email
        val config = GoogleAuthConfiguration.create(
            redirectUri = redirectUri,
            landingAction = landingAction ?: AuthLandingAction.NONE,
            email = jbaEmail,
        )
        // The config overload returns the auth URL. That URL is opened in the browser and also
        // returned to the caller.
        val url = initiateLogin(config)
        urlHandler.openUrl(url)

        return url
    }

    /**
     * Runs asynchronously over the accounts present when the coroutine starts. Each account is
     * logged out by its id.
     */
    override fun logout() {
        coroutineScope.launch {
            accounts.value.forEach {
                logout(it.id)
            }
        }
    }

    override fun cancelLogin() {
        super.cancelLogin()

        // Clearing the reference first means only one call cancels a given scope. The cancel is
        // launched inside that scope and waits 10 seconds. cancelLogin is also called from handle
        // after a successful login, and cancelling at once would stop the server while a request
        // may still be in progress.
        loginAttemptScope.getAndSet(null)?.let {
            it.launch {
                delay(10_000)
                it.cancel()
            }
        }
    }

    override fun updateAccountTimestamp(
        account: GoogleAccount,
        lastRefreshedAt: Instant?,
        refreshExpiresIn: Duration?
    ): GoogleAccount {
        // A null lastRefreshedAt keeps the stored timestamp, but refreshExpiresIn is always
        // replaced, even by null. For example, passing (null, 1h) keeps the old time and sets 1h.
        val refreshedAt = lastRefreshedAt ?: account.lastRefreshedAt
        return account.copy(
            lastRefreshedAt = refreshedAt,
            refreshExpiresIn = refreshExpiresIn,
        )
    }

    override suspend fun updateAccountFromAuth(account: GoogleAccount, auth: String): GoogleAccount {
        return account
    }

    override fun getAccountToInterceptUri(uri: URI): GoogleAccount? {
        // Only requests to this one host get an account, namely the first stored one. With no
        // accounts the result is null; every other host also gets null.
        return when (uri.host) {
            "buildserver.example" -> {
                val account = accounts.value.firstOrNull()
                Logger.info("Providing google account to $uri: ${account?.email ?: account?.id}")
                account
            }

            else -> {
                null
            }
        }
    }

    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val secureToken = GoogleAccountSecureToken(token)

        val idTokenBody = extractUserInfoFromIdToken(token.idToken)
        // A token for any other domain throws before add runs, so nothing is stored.
        if (!idTokenBody.email.endsWith("@company.example")) {
            throw IllegalArgumentException("only @company.example emails are allowed")
        }
        val account = GoogleAccount(
            id = idTokenBody.id,
            fullName = idTokenBody.fullName,
            email = idTokenBody.email,
            lastRefreshedAt = clock.now(),
            refreshExpiresIn = token.refreshExpiresIn,
            issuerId = null
        )

        // The account is stored before cancelLogin, which shuts the loopback server down only
        // after its delay.
        add(account, secureToken, authConfig)
        cancelLogin()
        Logger.info("Successfully logged in to Google as ${account.fullName} (${account.email}/${account.id})")
    }

    override fun tryCast(account: Account): GoogleAccount? {
        return account as? GoogleAccount
    }

    @OptIn(ExperimentalEncodingApi::class)
    private fun extractUserInfoFromIdToken(idToken: String?): GoogleAccountIdTokenBody {
        if (idToken == null || !idToken.startsWith("ey"))
            throw IllegalArgumentException("Invalid id_token or null")

        val parts = idToken.split('.')
        if (parts.size < 2) throw IllegalStateException("Invalid id_token parts size")
        val payloadB64 = parts[1]

        val decodedBytes = Base64.UrlSafe.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL)
            .decode(payloadB64)

        val json = String(decodedBytes, Charsets.UTF_8)

        return jsonx.decodeFromString(GoogleAccountIdTokenBody.serializer(), json)
    }

}
