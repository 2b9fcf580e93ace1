/*
 * Builds an OAuth2 authorization URL carrying a challenge derived from a random verifier, then
 * checks the redirect URI and exchanges its code for a token. Reading authUrl replaces myState and
 * myCodeVerifier, so exchangeCode must receive the redirect for the most recently built URL.
 * exchangeCode rotates myState again after checking it, so the same redirect no longer matches.
 * Subclasses supply getRequestToken and getRefreshToken; getToken posts through makeHttpRequest
 * and turns the JSON reply into an OAuth2Token with an absolute expiry.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.common.asString
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.parseJsonObject
import java.net.URI
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

abstract class OAuth2Client(
  val clientId: String,
  val redirectUrl: String,
  private val baseAuthUrl: String,
  private val scopes: List<String>,
  private val tokenUrl: String,
  private val accessType: String? = null
) {

  /**
   * Shared between authUrl and exchangeCode, and empty until authUrl is first read.
   */
  protected var myState = ""
  protected var myCodeVerifier = ""

  /**
   * Every read has side effects: it replaces myState and myCodeVerifier, so any URL handed out
   * earlier stops matching.
   */
  val authUrl: String
    get() {
      newState()
      val codeChallenge = newCodeVerifier()

      val params = mutableMapOf(
        strings[46] to clientId,
        strings[39] to redirectUrl,
        strings[38] to strings[30],
        strings[8] to myState,
        strings[33] to scopes.joinToString(strings[37]),
        strings[10] to codeChallenge,
        strings[7] to strings[12],
      )

      // Added only when accessType was given, after the fixed entries.
      accessType?.let {
        params[strings[42]] = it
      }

      return "$baseAuthUrl?${params(params)}"
    }

  /**
   * Entries come out in insertion order because mutableMapOf keeps it.
   */
  private fun params(params: Map<String, String>): String =
    params.entries.joinToString("") { (k, v) -> "$k=$v" }

  private fun newState() {
    Logger.debug(strings[20])
    myState = UUID.randomUUID().toString()
  }

  /**
   * 64 random bytes give an 86-character unpadded Base64URL verifier: 63 bytes make 84 characters
   * and the last byte adds 2. The verifier is stored for the token request, and only the encoded
   * hash is returned.
   */
  private fun newCodeVerifier(): String {
    val bytes = ByteArray(64)
    SecureRandom().nextBytes(bytes)

    myCodeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    val hash = sha256(myCodeVerifier.toByteArray())

    // Padding is trimmed after encoding, so a 32-byte digest would come out as 43 characters.
    return Base64.getUrlEncoder().encodeToString(hash).trimEnd('=')
  }

  suspend fun exchangeCode(session: DownloadSession, uri: URI): OAuth2Token {
    val query = parseQuery(uri)

    // A missing value also fails this check, because null never equals a String.
    if (query[strings[45]] != myState) {
      errorResult("${strings[35]}$myState${strings[5]}${query[strings[45]]}`")
    }

    // Rotating the expected value here means a replayed redirect URI no longer matches.
    newState()

    // Blank values are ignored. One specific value raises AuthorizationRejectionException, and any
    // other value goes to errorResult along with two further query values.
    query[strings[25]]?.takeIf { it.isNotEmpty() }?.let {
      when (it) {
        strings[29] -> throw AuthorizationRejectionException(strings[34])
        else        -> errorResult("${query[strings[4]]}${strings[18]}${query[strings[6]]}")
      }
    }

    // error throws IllegalStateException when the query has no code.
    val code = query[strings[44]] ?: error(strings[27])

    return getRequestToken(session, code)
  }

  abstract suspend fun getRequestToken(session: DownloadSession, code: String): OAuth2Token

  abstract suspend fun getRefreshToken(session: DownloadSession, refreshToken: String): OAuth2Token

  suspend fun getToken(session: DownloadSession, data: Map<String, String>, authorization: String? = null): OAuth2Token {
    // Captured before the request, so network time does not extend the computed expiry.
    val currentTime = Instant.now()

    val json = makeHttpRequest(session, tokenUrl, data, authorization)

    if (json.containsKey(strings[2])) {
      error(strings[17] + json[strings[25]].asString())
    }

    return jsonx.decodeFromJsonElement(OAuth2Token.serializer(), json).let {
      // Turns the relative lifetime into an absolute epoch second. For example, a request at 1000
      // with expiresIn 3600 stores 4600; a missing expiresIn stores the request time itself.
      it.copy(expiresIn = currentTime.epochSecond + (it.expiresIn ?: 0L))
    }
  }

  internal suspend fun makeHttpRequest(session: DownloadSession, url: String, data: Map<String, String>, authorization: String? = null): JsonObject {
    // Any Throwable from post, including cancellation, is logged and passed to errorResult.
    val (result, payload) = try {
      session.post(
        url = url,
        headers = null,
        data = data,
        authorization = authorization
      )
    } catch (e: Throwable) {
      val error = strings[9] + e.message
      Logger.warn(e) { error }
      errorResult(error)
    }

    if (result is DownloadResult.Failed) {

      // Falls back to fixed text if the payload cannot be turned into a String.
      val responseText = runCatching { String(payload) }.getOrDefault(strings[24])
      val errorMessage = strings[0] + result.error + strings[19] + responseText

      // A failed HTTP result surfaces as AuthorizationRejectionException, unlike transport or
      // parse errors.
      throw AuthorizationRejectionException(errorMessage)
    }

    val makeHttpRequestWarning = strings[23]

    return try {
      parseJsonObject(payload, strings[40])
    } catch (e: Throwable) {
      errorResult(makeHttpRequestWarning + strings[19] + e.message, e)
    }
  }

  companion object {
    // Decodes the obfuscated string table in chunks whose lengths are stored inline
    private val strings: Array<String> = run {
      // The table holds 47 slots, and the unchecked cast below relies on every slot being filled.
      val decoded = arrayOfNulls<String>(47)
      var index = 0
      var source = ""
      var length = source.length
      var chunkLength = ' '.code
      var position = -1
      // The character before each chunk gives that chunk's length through its code. The first
      // source is decoded with key 55 and the second with key 103.
      outer@ while (true) {
        var key = 55
        position++
        var chunk = source.substring(position, position + chunkLength)
        var secondPass = false
        while (true) {
          decoded[index++] = decode(key, toChars(chunk))
          position += chunkLength
          if (secondPass) {
            if (position >= length) {
              break@outer
            }
            chunkLength = source[position].code
          } else {
            if (position < length) {
              chunkLength = source[position].code
              continue@outer
            }
            source = ""
            length = source.length
            chunkLength = 5
            position = -1
          }
          key = 103
          position++
          chunk = source.substring(position, position + chunkLength)
          secondPass = true
        }
      }
      @Suppress("UNCHECKED_CAST")
      val table = decoded as Array<String>
      table
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      // A one-character chunk gets an extra xor with 0x40 before decode.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x40).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every 7 positions, and each character is xored with key xor mask; with
        // key 55 at position 1, 55 xor 44 gives 27.
        val mask = when (i % 7) {
          0 -> 64
          1 -> 44
          2 -> 124
          3 -> 71
          4 -> 90
          5 -> 48
          else -> 64
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }
  }
}
