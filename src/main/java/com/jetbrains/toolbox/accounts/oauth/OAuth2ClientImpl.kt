/*
 * Runs one OAuth2 authorization-code exchange with a code challenge. authUrl builds the browser
 * URL from the configured parameters plus this instance's state and challenge. fetchFromCode
 * checks the redirect response against that same state and the expected redirect URL, then posts
 * the code and verifier to the token endpoint. getToken sets the decoded token's expiry, and
 * makeHttpRequest sends form or JSON bodies through the coroutine's session and turns transport
 * and HTTP outcomes into exceptions. State, verifier and challenge are fixed constructor values,
 * so one instance serves a single login attempt.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.NetworkConnectivityException
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.common.asString
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.parseJsonObject
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.session
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.tinylog.kotlin.Logger
import kotlin.time.Clock
import kotlinx.datetime.toDeprecatedInstant
import java.util.concurrent.CancellationException

/**
 * Needs to be new for each authentication request
 */
class OAuth2ClientImpl(
  private val state: String,
  private val codeVerifier: String,
  private val codeChallenge: String,
  private val clock: Clock,
  override val authConfiguration: AuthConfiguration,
  override val baseUrl: String = authConfiguration.baseUrl
) : OAuth2Client {

  override val authUrl: String
    get() = "${authConfiguration.authUrl}?${authParams.toQueryString()}"

  /**
   * Joins entries as key=value pairs separated by &, so {a=1, b=2} becomes a=1&b=2.
   */
  private fun Map<String, String>.toQueryString() = map { "${it.key}=${it.value}" }.joinToString(separator="&")

  /**
   * Configured params go in first, so the redirect_uri, state and challenge entries added
   * afterwards replace any configured entries that have the same keys.
   */
  private val authParams: Map<String, String>
    get() = buildMap {
      putAll(authConfiguration.authParams)
      authConfiguration.redirectUrl?.let { put("redirect_uri", it) }
      put("state", state)
      put(authConfiguration.codeChallengeParamName, codeChallenge)
      authConfiguration.codeChallengeMethod?.let { put("code_challenge_method", it) }
    }

  /**
   * Checks run in this order: state, then the error fields, then whether a code is present, then
   * the redirect URI. The token endpoint is called only after all of them pass.
   */
  override suspend fun fetchFromCode(response: OAuth2Response): OAuth2Token {
    if (response.state != state) {
      throw InvalidCodeException("Incorrect OAuth2 state provided: expected `$state` got `${response.state}`")
    }

    if (!response.error.isNullOrEmpty()) {
      // Only these two exact texts become AuthorizationRejectionException; any other error ends in
      // an IllegalStateException thrown by error().
      if (response.error == "user has rejected the consent" || response.errorDescription == "Scope request was rejected") {
        throw AuthorizationRejectionException("The authorization request was rejected. You are not logged in")
      }

      error("${response.errorDescription}: ${response.errorHint}")
    }

    val code = response.code ?: error("OAuth2 code is missing")
    val redirectUri = response.redirectUri
    val expectedRedirectUrl = authConfiguration.redirectUrl

    // A response with no redirect URI skips this comparison.
    if (redirectUri != null && expectedRedirectUrl != redirectUri) {
      throw AuthorizationRejectionException("Invalid redirect was provided: $redirectUri")
    }


    // Only headers with non-null configured values are added, so the map can be empty.
    val headers = buildMap {
      authConfiguration.authHeader?.let {
        put("Authorization", it)
      }
      authConfiguration.requestId?.let {
        put("X-Request-Id", it)
      }
    }

    return getToken(tokenParams(code), authConfiguration.tokenUrl, headers)
  }

  /**
   * The override order matches authParams: the verifier, code, state and redirect URI replace any
   * configured token params that have the same keys.
   */
  private fun tokenParams(code: String) = buildMap {
    putAll(authConfiguration.tokenParams)
    put(authConfiguration.verifierParamName, codeVerifier)
    put("code", code)
    put("state", state)
    authConfiguration.redirectUrl?.let {
      put("redirect_uri", it)
    }
  }

  private suspend fun getToken(data: Map<String, String>, url: String, headers: Map<String, String>): OAuth2Token {
    // The time is taken before the request, so expiry counts from when the request was sent. With
    // an expiresIn of one hour, expiresAt is now plus one hour; a null expiresIn leaves expiresAt
    // null.
    val now = clock.now()
    val responseJson = makeHttpRequest(url, data, headers)

    // An error field in a parsed body fails the call even when the HTTP result was not Failed.
    if (responseJson.containsKey("error")) {
      error("Failed to refresh OAuth2 token: ${responseJson["error"].asString()}")
    }

    return jsonx.decodeFromJsonElement(OAuth2Token.serializer(), responseJson).let { token ->
      token.copy(
        expiresAt = token.expiresIn?.let { expiresIn ->
          (now + expiresIn).toDeprecatedInstant()
        }
      )
    }
  }

  private suspend fun makeHttpRequest(
    url: String,
    data: Map<String, String>,
    headers: Map<String, String>
  ): JsonObject {
    // The session comes from the calling coroutine's context, not from a field of this class.
    val session = currentCoroutineContext().session
    val (result, bytes) = try {
      when (authConfiguration.contentType) {
        ContentType.FORM_URL_ENCODED -> session.post(
          url,
          data,
          headers,
          true
        )

        ContentType.JSON -> session.post(
          url,
          data.toJsonObject(),
          headers,
          true
        )
      }
    } catch (e: Throwable) {
      // If the coroutine was cancelled, this rethrows the cancellation instead of turning it into
      // the IllegalStateException below.
      currentCoroutineContext().ensureActive()
      val message = "Failed to receive OAuth2 tokens: ${e.message}"
      Logger.warn(e) { message }
      error(message)
    }

    // NotConnected throws NetworkConnectivityException, and Failed throws
    // AuthorizationRejectionException carrying the response body text. Every other result is
    // parsed as a JSON object.
    return when (result) {
      is DownloadResult.NotConnected -> {
        throw NetworkConnectivityException("Couldn't connect to $url: ${result.error}")
      }

      is DownloadResult.Failed -> {
        val jsonString = try {
          bytes.decodeToString()
        } catch (e: CancellationException) {
          throw e
        } catch (e: Throwable) {
          // The response body couldn't be decoded as text
          "N/A"
        }
        throw AuthorizationRejectionException("Failed to refresh OAuth2 token: ${result.error}: $jsonString")
      }

      else -> {
        try {
          parseJsonObject(bytes)
        } catch (e: Throwable) {
          errorResult("Failed to parse OAuth token JSON response: ${e.message}", e)
        }
      }
    }
  }

  /**
   * Each value becomes a JSON string primitive, so {code=abc} turns into {"code":"abc"}.
   */
  private fun Map<String, String>.toJsonObject(): JsonObject =
    map { (k, v) ->
      k to JsonPrimitive(v)
    }.toMap().let { JsonObject(it) }
}
