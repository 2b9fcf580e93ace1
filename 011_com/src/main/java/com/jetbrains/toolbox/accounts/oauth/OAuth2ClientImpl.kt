/*
 * Runs an OAuth2 authorization-code flow with a code verifier and challenge. authUrl builds the
 * login URL from the configured parameters plus state and challenge, and fetchFromCode checks the
 * callback response before exchanging its code for a token. The exchange posts tokenParams to the
 * token URL through the coroutine's session, as a form or as JSON, then decodes the JSON reply
 * into an OAuth2Token with an absolute expiry. The state, verifier and challenge are fixed at
 * construction and must be shared by both steps of one attempt.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.NetworkConnectivityException
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.common.asString
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.parseJsonObject
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.getSession
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.tinylog.kotlin.Logger

/**
 * This is an [OAuth2Client] implementation. The flow starts when you call [authUrl] to
 * obtain the authentication URL. It could be displayed to a user or opened in an external browser.
 * Then, you could use [fetchFromCode] to obtain the detailed [OAuth2Token] information, using an
 * [OAuth2Response] acquired from the corresponding authentication callback.
 *
 * @param state The state value sent with the authentication request; the response must carry the same value.
 */
class OAuth2ClientImpl(
  private val state: String,
  private val codeVerifier: String,
  private val codeChallenge: String,
  private val clock: Clock,
  override val authConfiguration: AuthConfiguration,
  override val baseUrl: String = authConfiguration.baseUrl,
) : OAuth2Client {
  override val authUrl: String
    get() = "${authConfiguration.authUrl}?${authParams.toQueryString()}"

  /**
   * Rebuilt on each read. Configured authParams are added first, so redirect_uri, state, the
   * challenge and its method overwrite any configured entries with the same names.
   */
  private val authParams: Map<String, String>
    get() {
      val params = mutableMapOf<String, String>()
      params += authConfiguration.authParams
      authConfiguration.redirectUrl?.let { url -> params["redirect_uri"] = url }
      params["state"] = state
      params[authConfiguration.codeChallengeParamName] = codeChallenge
      authConfiguration.codeChallengeMethod?.let { method ->
        params["code_challenge_method"] = method
      }
      return params
    }

  /**
   * Keys and values are joined as they are, with no URL encoding: {a=1, b=2} gives "a=1&b=2".
   */
  private fun Map<String, String>.toQueryString() =
    this.map { it.key + "=" + it.value }.joinToString("&")

  override suspend fun fetchFromCode(response: OAuth2Response): OAuth2Token {
    // State is checked first, so a response meant for another attempt is rejected before its error
    // or code is read.
    if (response.state != state) {
      throw InvalidCodeException("Incorrect OAuth2 state provided: expected `$state` got `${response.state}`")
    }

    val error = response.error

    if (!error.isNullOrEmpty()) {
      when {
        // Only these two exact strings count as a user rejection. Any other non-empty error
        // becomes an IllegalStateException built from the description and hint.
        error == "user has rejected the consent" || response.errorDescription == "Scope request was rejected" -> throw AuthorizationRejectionException("The authorization request was rejected. You are not logged in")
        else -> {
          throw IllegalStateException("${response.errorDescription}: ${response.errorHint}")
        }
      }
    }

    val code = response.code ?: throw IllegalStateException("OAuth2 code is missing")
    val actualRedirectUri = response.redirectUri
    val expectedRedirectUri = authConfiguration.redirectUrl

    // A response without redirect_uri is accepted. Only one that is present and differs from the
    // configured URL is rejected.
    if (actualRedirectUri != null && expectedRedirectUri != actualRedirectUri) {
      throw AuthorizationRejectionException("Invalid redirect was provided: $actualRedirectUri")
    }

    val headers = mutableMapOf<String, String>()
    authConfiguration.authHeader?.let { headers += "Authorization" to it }
    authConfiguration.requestId?.let { headers += "X-Request-Id" to it }
    return getToken(tokenParams(code), authConfiguration.tokenUrl, headers)
  }

  private fun tokenParams(code: String): Map<String, String> {
    val params = mutableMapOf<String, String>()
    params += authConfiguration.tokenParams
    // The verifier goes with the code so the server can match it against the challenge sent in
    // authUrl.
    params[authConfiguration.verifierParamName] = codeVerifier
    params["code"] = code
    params["state"] = state
    authConfiguration.redirectUrl?.let { url -> params["redirect_uri"] = url }
    return params
  }

  private suspend fun getToken(
    data: Map<String, String>,
    url: String,
    headers: Map<String, String>,
  ): OAuth2Token {
    // The time is read before the request is sent. At time T, an expiresIn of 3600 s gives
    // expiresAt T+3600 s, even if the reply arrives later.
    val now = clock.now()
    val response = makeHttpRequest(url, data, headers)
    // A reply that parsed as JSON but carries an "error" key is still turned into an exception.
    return if (response.containsKey("error")) {
      throw IllegalStateException("Failed to refresh OAuth2 token: ${response["error"].asString()}")
    } else {
      val token = jsonx.decodeFromJsonElement(OAuth2Token.serializer(), response)
      // Without expiresIn, expiresAt stays null.
      val expiryDate = token.expiresIn?.let { duration -> now + duration }
      token.copy(expiresAt = expiryDate)
    }
  }

  private suspend fun makeHttpRequest(
    url: String,
    data: Map<String, String>,
    headers: Map<String, String>,
  ): JsonObject {
    val session = coroutineContext.getSession()
    val (status, output) = try {
      when (authConfiguration.contentType) {
        RefreshConfiguration.ContentType.FORM_URL_ENCODED -> session.post(url, data, headers, true)
        RefreshConfiguration.ContentType.JSON -> session.post(url, data.toJsonObject(), headers, true)
      }
    } catch (t: Throwable) {
      // If the coroutine was cancelled, ensureActive throws cancellation instead of letting it be
      // wrapped as an IllegalStateException.
      coroutineContext.ensureActive()
      val message = "Failed to receive OAuth2 tokens: ${t.message}"
      Logger.warn(t) { message }
      error(message)
    }
    // NotConnected maps to NetworkConnectivityException, and Failed maps to
    // AuthorizationRejectionException with the body text. Any other status has its body parsed as
    // a JSON object.
    return when (status) {
      is DownloadResult.NotConnected -> throw NetworkConnectivityException("Couldn't connect to $url: ${status.error}")
      is DownloadResult.Failed -> {
        val text = try {
          String(output, Charsets.UTF_8)
        } catch (c: CancellationException) {
          throw c
        } catch (t: Throwable) {
          "N/A"
        }
        throw AuthorizationRejectionException("Failed to refresh OAuth2 token: ${status.error}: $text")
      }
      else -> try {
        output.parseJsonObject()
      } catch (t: Throwable) {
        errorResult("Failed to parse OAuth token JSON response: ${t.message}", t)
      }
    }
  }

  /**
   * Used for the JSON content type; every value becomes a JSON string primitive.
   */
  private fun Map<String, String>.toJsonObject() = JsonObject(this.mapValues { JsonPrimitive(it.value) })
}
