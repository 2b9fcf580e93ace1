/*
 * Runs a full OAuth2 authorization-code login with PKCE against JetBrains Account by issuing each
 * HTTP step by hand, and returns the resulting JetBrainsAccountSecureToken. The public fetchToken
 * builds a fresh context (verifier, S256 challenge, random state), then chains login, credential
 * post, consent accept, session lookup and a final redirect to obtain the authorization code,
 * which it exchanges at the token endpoint. Every call goes through one client that has redirects
 * turned off and an in-memory cookie jar, so cookies set by earlier steps are sent on later ones
 * and each Location header is read explicitly. The whole chain runs inside withRetry, so a failure
 * at any step restarts from a new context, while stored cookies stay in the jar.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.asString
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.common.io.callTimeout
import com.jetbrains.toolbox.common.io.connectTimeout
import com.jetbrains.toolbox.common.io.readTimeout
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.time.Duration.Companion.seconds
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.tinylog.kotlin.Logger

class TestAuthenticationService {
    // Keeps the session cookies across the redirects of the login flow
    private val cookieJar = object : CookieJar {
        // A re-sent cookie replaces the stored one with the same name, domain and path; cookies are
        // never expired here, and the filter returns every stored cookie whose domain and path match the request.
        private val storedCookies = mutableListOf<Cookie>()

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            storedCookies.removeAll { old -> cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path } }
            storedCookies += cookies
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            return storedCookies.filter { it.matches(url) }
        }
    }
    /**
     * With redirects disabled, each step receives the 302 itself and reads its Location header;
     * connect, read and whole-call limits are each 5 seconds.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .connectTimeout(5.seconds)
        .callTimeout(5.seconds)
        .readTimeout(5.seconds)
        .cookieJar(cookieJar)
        .build()

    /**
     * Starts the authorization request, and the caller follows its Location next; scopes are
     * joined by spaces, so ["openid", "profile"] is sent as "openid profile".
     */
    private fun loginRequest(context: AuthContext): Response {
        val clientId = context.clientId
        val redirectUri = "jetbrains://toolbox/jba/auth"
        val scope = context.scope
        val state = context.state
        val codeChallenge = context.codeChallenge

        val httpUrl = HttpUrl.Builder()
            .scheme("https")
            .host("account.jetbrains.com")
            .addPathSegment("oauth")
            .addPathSegment("login")
            .addQueryParameter("response_type", "code id_token")
            .addQueryParameter("code_challenge", codeChallenge)
            .addQueryParameter("code_challenge_method", "S256")
            .addQueryParameter("client_id", clientId)
            .addQueryParameter("redirect_uri", redirectUri)
            .addQueryParameter("scope", scope.joinToString(" "))
            .addQueryParameter("state", state)
            .build()

        val request = Request.Builder()
            .url(httpUrl)
            .build()

        return client.newCall(request).execute()
    }

    /**
     * Posts the credentials to the sign-in page's scheme, host and path, dropping that page's own
     * query; the login_challenge query parameter must be present on the sign-in URL, or the !!
     * throws.
     */
    private fun signinRequest(signInUrl: HttpUrl, authRequest: AuthRequest): Response {
        val url = HttpUrl.Builder()
            .scheme(signInUrl.scheme)
            .host(signInUrl.host)
            .addPathSegments(signInUrl.pathSegments.joinToString("/"))
            .addQueryParameter("_st", "REPLACE_WITH_ST_TOKEN")
            .build()

        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("username", authRequest.email)
            .addFormDataPart("password", authRequest.password)
            .addFormDataPart("challenge", signInUrl.queryParameter("login_challenge")!!)
            .build()

        val request = Request.Builder()
            .method("POST", requestBody)
            .url(url)
            .build()
        return client.newCall(request).execute()
    }

    private fun consent(consentChallengeValue: String, context: AuthContext): Response {
        val url = HttpUrl.Builder()
            .scheme("https")
            .host("account.jetbrains.com")
            .addPathSegment("oauth2")
            .addPathSegment("consent")
            .addPathSegment("accept")
            .addQueryParameter("_st", "REPLACE_WITH_ST_TOKEN")
            .build()

        // The default ", " separator gives a JSON-style array, e.g. scope ["a", "b"] becomes the
        // form value ["a", "b"] with each name quoted.
        val scope = context.scope.joinToString { "\"$it\"" }
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("scopes", "[$scope]")
            .addFormDataPart("challenge", consentChallengeValue)
            .build()
        val request = Request.Builder().url(url)
            .method("POST", body)
            .build()
        val response = client.newCall(request).execute()
        return response
    }

    /**
     * The body can be read only once, so the raw string is parsed here; a relative expiresIn is
     * turned into an absolute expiresAt from the current clock, and a null expiresIn leaves
     * expiresAt null.
     */
    private fun buildTokenEntity(response: Response): JetBrainsAccountSecureToken {
        val s = response.body?.string()!!
        val jsonTokenEntity = jsonx.parseToJsonElement(s).jsonObject
        Logger.info("Fetched token")
        val token = jsonx.decodeFromJsonElement(OAuth2Token.serializer(), jsonTokenEntity)
        val now = Clock.System.now()
        val timeToExpire = token.expiresIn
        val expiresAt = (if (timeToExpire != null) now + timeToExpire else null)
        return JetBrainsAccountSecureToken(
            token.copy(
                expiresAt = expiresAt
            )
        )
    }

    /**
     * Plain GET that still goes through the shared cookie jar, so the session cookies from earlier
     * steps go along.
     */
    private fun followRedirect(redirectUrl: String): Response {
        val request = Request.Builder().url(redirectUrl).build()
        return client.newCall(request).execute()
    }

    private fun createContext(authRequest: AuthRequest): AuthContext {
        // The challenge is the base64url SHA-256 of this verifier; the 32-byte digest encodes to
        // 43 characters once padding is dropped.
        val codeVerifier = "minimum64bytesminimum64bytesminimum64bytesminimum64bytesminimum6"
        val codeChallenge = run {
            val bytes = codeVerifier.toByteArray()
            val md = MessageDigest.getInstance("SHA-256")
            md.update(bytes)
            val digest = md.digest()
            // Code challenge should not contain padding, so we use `withoutPadding()`
            val encodedCodeChallenge = Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
            encodedCodeChallenge
        }
        // A new random state is made for each attempt and sent again in the token exchange.
        val state = UUID.randomUUID().toString()

        return AuthContext(
            codeVerifier = codeVerifier,
            codeChallenge = codeChallenge,
            state = state,
            clientId = authRequest.clientId,
            scope = authRequest.scope
        )
    }

    /**
     * Accepts 2xx and 302 only; any other code, including other 3xx such as 303, throws
     * IllegalStateException carrying the request and response headers and the body.
     */
    private fun Response.validateResponse() {
        if (!isSuccessful && code != 302) {
            error("Failed request:  ${request.method} ${request.url}\n ${request.headers};\nresponse was: $code\n $headers;\n${body?.string()}")
        }
    }

    private fun Response.getLocationHeader(): String {
        val location = header("Location")
        // A missing header throws IllegalArgumentException, which withRetry catches like any other
        // failure.
        requireNotNull(location) { "Location header is missing" }
        return location
    }

    /**
     * code_verifier must be the one whose hash was sent as code_challenge in loginRequest for the
     * same context, and redirect_uri must match the one used there.
     */
    private fun fetchToken(
        authRequest: AuthRequest, context: AuthContext,
        code: String
    ): Response {
        val tokenRequestBody =
            MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("grant_type", "authorization_code")
                .addFormDataPart("client_id", authRequest.clientId)
                .addFormDataPart("code", code)
                .addFormDataPart("redirect_uri", "jetbrains://toolbox/jba/auth")
                .addFormDataPart("code_verifier", context.codeVerifier)
                .addFormDataPart("state", context.state)
                .build()
        val fetchTokenRequest = Request.Builder()
            .url("https://oauth.account.jetbrains.com/oauth2/token")
            .post(tokenRequestBody)
            .build()
        return client.newCall(fetchTokenRequest).execute()
    }

    /**
     * Returns the first result that succeeds; every Throwable is caught and logged with a
     * zero-based attempt index (0/3, 1/3, 2/3), and after the last failure the most recent one is
     * rethrown.
     */
    private fun withRetry(
        times: Int = 3,
        block: () -> JetBrainsAccountSecureToken
    ): JetBrainsAccountSecureToken {
        var lastException: Throwable? = null
        repeat(times) { attempt ->
            try {
                return block()
            } catch (t: Throwable) {
                lastException=t
                Logger.warn(t, "Failed to fetch token. Attempt $attempt/$times")
            }
        }
        // Only reached when times is zero or less, since any failed attempt sets lastException; in
        // that case this throws IllegalStateException.
        checkNotNull(lastException) { "All attempts failed but not exception was caught" }
        throw lastException!!
    }

    /**
     * Each step's response is closed by use once its Location or body has been taken; any failed
     * check throws, and withRetry starts over.
     */
    fun fetchToken(authRequest: AuthRequest): JetBrainsAccountSecureToken {
        return withRetry {
            val context = createContext(authRequest)
            val loginRedirectUrl = loginRequest(context).use { response ->
                response.validateResponse()
                response.getLocationHeader()
            }

            // The redirect from the login step must itself redirect to the sign-in page, whose URL
            // carries the login_challenge.
            val signInUrl = followRedirect(loginRedirectUrl).use { response ->
                response.validateResponse()
                val signInHeader = response.getLocationHeader()
                // A malformed Location is rethrown with the response status, headers and body so
                // the failing step can be seen in the logs.
                try {
                    signInHeader.toHttpUrl()
                } catch (t: Throwable) {
                    throw IllegalStateException("Failed to parse sign in url: $signInHeader;response was: ${response.code},\n${response.headers}\n${response.body?.string()}", t)
                }
            }
            val signInRedirectUrl = signinRequest(signInUrl, authRequest).use { response ->
                response.validateResponse()
                response.getLocationHeader()
            }

            val consentUrl = followRedirect(signInRedirectUrl).use { response ->
                response.validateResponse()
                val location = response.getLocationHeader()
                try {
                    location.toHttpUrl()
                } catch (t: Throwable) {
                    throw IllegalStateException("Failed to parse consent url: $location;response was: ${response.code},\n${response.headers}\n${response.body?.string()}", t)
                }
            }
            // The consent page is identified only by this query parameter, which is sent back when
            // consent is accepted.
            val consentChallengeValue = consentUrl.queryParameter("consent_challenge")
            requireNotNull(consentChallengeValue) { "consent_challenge is missing in $consentUrl" }

            val sessionUrl = consent(consentChallengeValue, context).use { response ->
                response.validateResponse()
                response.getLocationHeader()
            }

            // The consent response redirects to a URL whose authSessionId parameter names the
            // session; normalize resolves any "." or ".." segments in the built path.
            val sessionID = URI(sessionUrl).parseQuery()["authSessionId"]
            requireNotNull(sessionID) { "authSessionId is missing in $sessionUrl" }
            val sessionUrlToFetch = URI("https://account.jetbrains.com/api/auth/sessions/$sessionID").normalize().toString()

            val authResponse = followRedirect(sessionUrlToFetch)
            authResponse.validateResponse()

            val body = authResponse.body
            requireNotNull(body) { "authResponse body is missing" }

            // The session endpoint answers with JSON whose returnTo string is the next URL to
            // request.
            val redirectBody = Json.parseToJsonElement(body.string()).jsonObject

            val redirectUrl = redirectBody["returnTo"].asString()

            // The final redirect's Location, parsed as a URI, must carry a code query parameter;
            // that value is the authorization code exchanged below.
            val code = followRedirect(redirectUrl).use { response ->
                response.validateResponse()
                URI(response.getLocationHeader())
            }.let {
                val queries = it.parseQuery()
                requireNotNull(queries["code"]) { "'code' is missing in $queries" }
            }

            // The token body is parsed inside use, before the response is closed.
            fetchToken(authRequest, context, code).use { response ->
                response.validateResponse()
                buildTokenEntity(response)

            }
        }
    }

    companion object
}
