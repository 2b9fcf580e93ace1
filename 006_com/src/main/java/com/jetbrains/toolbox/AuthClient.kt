/*
 * Runs a browser-style authorization flow with a one-time code verifier and token refresh.
 * buildAuthUrl stores a new session id and code verifier in the instance; handleRedirect checks
 * the returned session id against the stored one and exchanges the returned code, sending the
 * stored verifier. So buildAuthUrl must run before handleRedirect on the same instance. Both
 * exchange and refresh go through requestCredentials and postRequest, which hold a transport slot
 * from the ConfigLoader during the network call.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.model.Credentials
import java.net.URI
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlin.Yw
import org.tinylog.kotlin.Logger

open class AuthClient(val clientId: String, private val authority: String, private val audience: String, private val scopes: List<String>, private val transport: ConfigLoader) {

  companion object {
    // Decoded string table: two encoded blobs of length-prefixed chunks, each XOR-decoded with its own key
    private val strings: Array<String>

    /**
     * Fills the table by walking each blob in chunks: after each chunk, the character that follows
     * gives the next chunk's length. Once the first blob is used up, the walk switches to the
     * second blob with its own key and starting length, and then stops.
     */
    init {
      val table = arrayOfNulls<String>(53)
      var count = 0
      var blob = ""
      var length = "".length
      var chunkLength = 7
      var key = 69
      var position = -1
      var lastBlob = false
      while (true) {
        position++
        table[count++] = decode(key, toChars(blob.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
          chunkLength = blob[position].code
          continue
        }
        if (lastBlob) break
        blob = ""
        length = "".length
        chunkLength = '5'.code
        position = -1
        key = 121
        lastBlob = true
      }
      @Suppress("UNCHECKED_CAST")
      strings = table as Array<String>
    }

    /**
     * A one-character chunk gets an extra fixed XOR before the shared decode step; longer chunks
     * pass through unchanged.
     */
    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x57).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with the key combined with one of seven masks, chosen by the
     * character's index modulo 7. Results are interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 97
          1 -> 112
          2 -> 44
          3 -> 86
          4 -> 47
          5 -> 89
          else -> 87
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * Holds the verifier from the latest generateCodeVerifier call so handleRedirect can send it
   * with the code.
   */
  private var codeVerifier = ""

  private var sessionId = ""

  /**
   * Builds the authorization URL for a new session and code challenge.
   */
  fun buildAuthUrl(): String {
    generateSessionId()
    val codeChallenge = generateCodeVerifier()

    return "$clientId${strings[10]}$authority${strings[14]}$audience${strings[50]}$sessionId${strings[0]}${scopes.joinToString(strings[1])}${strings[20]}$codeChallenge${strings[21]}"
  }

  /**
   * Handle the final redirect of the authentication flow.
   */
  suspend fun handleRedirect(session: HttpFetcher, url: String): Credentials? {
    val params = FileUtils.parseQueryString(URI(url))
    if (params[strings[31]] != sessionId) {
      Dialogs.showError("${strings[22]}$sessionId${strings[2]}${params[strings[31]]}`")
      throw Yw()
    }

    // The id is replaced right after the match, so a repeated redirect with the old id fails the
    // check above. The request below sends this new id, not the one that matched.
    generateSessionId()
    val state = params[strings[23]]
    if (!state.isNullOrEmpty()) {
      if (state == strings[36]) {
        throw ServerException(strings[40])
      }
      Dialogs.showError(params[strings[45]] + strings[13] + params[strings[26]])
      throw Yw()
    }

    // A missing code raises IllegalStateException through error().
    val code = params[strings[48]] ?: error(strings[27])
    return requestCredentials(
      session,
      mapOf(
        strings[49] to strings[37],
        strings[46] to audience,
        strings[52] to authority,
        strings[3] to codeVerifier,
        strings[4] to code,
        strings[24] to sessionId
      )
    )
  }

  /**
   * Refresh the current token with a new one via the lifetime token.
   */
  suspend fun refreshToken(session: HttpFetcher, refresh: String): Credentials? {
    return requestCredentials(
      session,
      mapOf(
        strings[42] to strings[33],
        strings[32] to audience,
        strings[38] to authority,
        strings[7] to refresh
      )
    )
  }

  private fun generateSessionId() {
    Logger.a(strings[17])
    sessionId = UUID.randomUUID().toString()
  }

  /**
   * Generates a new random code verifier and returns the encoded challenge derived from it.
   */
  fun generateCodeVerifier() : String {
    val bytes = ByteArray(64)
    SecureRandom().nextBytes(bytes)
    // 64 random bytes encode to 86 URL-safe characters without padding.
    codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    val hashedBytes = FileUtils.hash(codeVerifier.toByteArray())
    // Stripping trailing '=' gives the same unpadded form as the verifier's encoder.
    return Base64.getUrlEncoder().encodeToString(hashedBytes).trimEnd('=')
  }

  /**
   * Sends the given data and decodes the response into credentials with an absolute expiry time.
   */
  internal suspend fun requestCredentials(session: HttpFetcher, data: Map<String, String>): Credentials? {
    val response = postRequest(session, clientId + strings[5], data)

    // A response carrying this key is treated as a failure, and its message is read from another
    // field.
    if (response.containsKey(strings[39])) {
      val error = strings[28] + EmptyJson.asText(response[strings[23]])
      throw IllegalStateException(error)
    }

    val credentials = EmptyJson.json().decodeFromJsonElement(Credentials.serializer(), response)
    // A null expiresIn counts as 0. For example, epoch second 1000 with expiresIn 3600 gives
    // expiresAt 4600.
    val now = Instant.now().epochSecond + (credentials.expiresIn ?: 0L)
    credentials.expiresAt = now
    return credentials
  }

  /**
   * Sends the given data to [url] while holding a transport slot and parses the JSON response.
   */
  protected open suspend fun postRequest(session: HttpFetcher, url: String, data: Map<String, String>): JsonObject {
    // The slot is released in finally, so it is freed whether fetch succeeds or throws, and before
    // the result is inspected.
    val lock = transport.acquire(strings[35], Priority.INFERIOR)
    val (result, body) = try {
      session.fetch(url, null, -1L, lock, data, null)
    } catch (exception: Throwable) {
      val message = strings[9] + exception.message
      Logger.b(message)
      Dialogs.showError(message)
      throw Yw()
    } finally {
      lock.release()
    }

    // A DownloadError result becomes IllegalStateException rather than Yw.
    if (result is DownloadError) {
      error(strings[11] + result.reason)
    }

    try {
      return FileUtils.parseJson(body, strings[47])
    } catch (exception: Throwable) {
      Dialogs.showError(strings[8] + strings[12] + exception.message, exception)
      throw Yw()
    }
  }
}
