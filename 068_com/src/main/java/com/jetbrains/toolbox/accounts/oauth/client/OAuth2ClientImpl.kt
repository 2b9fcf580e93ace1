/*
 * Runs the client side of an OAuth2 authorization-code exchange with a code challenge. It builds
 * the authorization URL from configured parameters plus this instance's state and challenge, then
 * turns the redirect response into a token. fetchFromCode checks the response's state, error and
 * redirect URI, and then calls getToken, which posts the token parameters through makeHttpRequest
 * and stamps the parsed token with an absolute expiry. The state, verifier and challenge fixed at
 * construction serve both halves, so the instance that built the URL must also handle its
 * response.
 */
package com.jetbrains.toolbox.accounts.oauth.client

import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.InvalidCodeException
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.NetworkConnectivityException
import com.jetbrains.toolbox.accounts.RefreshConfiguration.ContentType
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.common.asString
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.parseJsonObject
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.network.session
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.tinylog.kotlin.Logger
import kotlin.coroutines.coroutineContext

class OAuth2ClientImpl(
  private val state: String,
  private val codeVerifier: String,
  private val codeChallenge: String,
  private val timeProvider: TimeProvider,
  override val authConfiguration: AuthConfiguration,
  override val baseUrl: String = authConfiguration.baseUrl
) : OAuth2Client {

  /**
   * Recomputed on each read from the current configuration.
   */
  override val authUrl: String
    get() = authConfiguration.authUrl + toQueryString(getAuthParams())

  /**
   * Query parameters for the authorization URL
   */
  private fun getAuthParams(): Map<String, String> {
    // Insertion order is kept, and the entries added after the configured ones overwrite any
    // configured entry with the same key.
    val query = linkedMapOf<String, String>()
    query.putAll(authConfiguration.authParams)
    authConfiguration.redirectUrl?.let { query.put(STRINGS[6], it) }
    query.put(STRINGS[20], state)
    query.put(authConfiguration.codeChallengeParamName, codeChallenge)
    authConfiguration.codeChallengeMethod?.let { query.put(STRINGS[2], it) }
    return query
  }

  private fun toQueryString(query: Map<String, String>): String {
    return query.entries.map { "${it.key}${it.value}" }.joinToString(separator = "")
  }

  /**
   * Validates the response and exchanges its code for a token.
   */
  override suspend fun fetchFromCode(response: OAuth2Response): OAuth2Token {
    // A mismatched state means the response does not answer this instance's request, so it is
    // rejected before the error or code is examined.
    if (response.state != state) {
      throw InvalidCodeException("${STRINGS[17]}$state${STRINGS[15]}${response.state}")
    }
    val error = response.error
    val errorDescription = response.errorDescription

    if (!error.isNullOrEmpty()) {
      // If either the error or its description matches its table entry, the response counts as a
      // rejection; any other non-empty error goes to errorResult with its description and hint.
      if (error != STRINGS[22] && errorDescription != STRINGS[8]) {
        errorResult("$errorDescription${STRINGS[30]}${response.errorHint}")
      } else {
        throw AuthorizationRejectionException(STRINGS[4])
      }
    }
    // A response with neither an error nor a code fails here through error, which throws
    // IllegalStateException.
    val code = response.code ?: error(STRINGS[7])
    val redirectUrl = response.redirectUri
    val configuredRedirectUrl = authConfiguration.redirectUrl
    // A response without a redirect URI is accepted; only one that is present and differs from the
    // configured URL is rejected.
    if (redirectUrl != null && configuredRedirectUrl != redirectUrl) {
      throw AuthorizationRejectionException("${STRINGS[1]}$redirectUrl")
    }
    return getToken(
      data = tokenParams(code),
      url = authConfiguration.tokenUrl,
      authorization = authConfiguration.authHeader
    )
  }

  private fun tokenParams(code: String): Map<String, String> {
    val tokenParams = linkedMapOf<String, String>()
    tokenParams.putAll(authConfiguration.tokenParams)
    tokenParams[authConfiguration.verifierParamName] = codeVerifier
    tokenParams[STRINGS[23]] = code
    tokenParams[STRINGS[16]] = state
    authConfiguration.redirectUrl?.let { tokenParams[STRINGS[0]] = it }
    return tokenParams
  }

  /**
   * Request access token from token server.
   */
  private suspend fun getToken(data: Map<String, String>, url: String, authorization: String? = null): OAuth2Token {
    // The time is taken before the request. For example, a creation time of 1000 with expiresIn
    // 3600 gives expiresAt 4600, and a missing expiresIn gives 1000.
    val creationTime = timeProvider.nowInSeconds()
    val decoded = makeHttpRequest(url, data, authorization)

    if (decoded.containsKey(STRINGS[28])) {
      val error = decoded[STRINGS[10]].asString()
      error("${STRINGS[13]}$error")
    }
    val token = jsonx.decodeFromJsonElement(OAuth2Token.serializer(), decoded)
    return token.copy(expiresAt = creationTime + (token.expiresIn ?: 0))
  }

  private suspend fun makeHttpRequest(url: String, data: Map<String, String>, authorization: String? = null): JsonObject {
    // The session is read from the calling coroutine's context, so that context must carry one.
    val session = coroutineContext.session
    // send POST request
    val (result, body) = try {
      // The form branch sends the optional authorization header; the JSON branch sends the same
      // map as a JSON object.
      when (authConfiguration.contentType) {
        ContentType.FORM_URL_ENCODED -> session.post(url = url, form = data, authorization = authorization)
        ContentType.JSON -> session.post(url = url, body = toJsonObject(data))
      }
    }
    catch (e: Throwable) {
      val message = "${STRINGS[27]}${e.message}"
      Logger.warn(e) { message }
      errorResult(message)
    }
    when (result) {
      is DownloadResult.NotConnected -> throw NetworkConnectivityException("${STRINGS[18]}$url${STRINGS[5]}${result.error}")
      is DownloadResult.Failed -> {
        // If the body cannot be turned into a string, a fixed table entry goes into the message.
        val response = kotlin.runCatching { String(body) }.getOrElse { STRINGS[19] }
        throw AuthorizationRejectionException("${STRINGS[26]}${result.error}${STRINGS[30]}$response")
      }
      else -> Unit
    }

    val parseError = STRINGS[12]
    val res = try {
      // Any parse failure goes to errorResult along with its cause.
      parseJsonObject(body, STRINGS[9])
    }
    catch (e: Throwable) {
      errorResult("$parseError${STRINGS[30]}${e.message}", e)
    }

    return res
  }

  @Suppress("SameParameterValue")
  private fun toJsonObject(map: Map<String, String>): JsonObject {
    // Each value becomes a JSON string primitive.
    return JsonObject(map.entries.map { it.key to JsonPrimitive(it.value) }.toMap())
  }

  companion object {
    // String table decoded when the class is loaded
    private val STRINGS: Array<String> = Array(31) { "" }.also { table ->
      var index = 0
      var packed = ""
      var length = packed.length
      var chunk = 12
      var pos = -1
      var key = 30
      var second = false
      while (true) {
        pos++
        table[index++] = decode(key, unmask(packed.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
          chunk = packed[pos].code
          continue
        }
        if (second) break
        packed = ""
        length = packed.length
        chunk = 13
        pos = -1
        key = 67
        second = true
      }
    }

    private fun unmask(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7e).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with the key combined with one of seven masks chosen by its index
     * modulo 7, and the result is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 54
          1 -> 92
          2 -> 31
          3 -> 119
          4 -> 65
          5 -> 52
          else -> 126
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
