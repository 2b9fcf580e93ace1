package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlin.text.BU
import org.tinylog.a.W8

/**
 * OAuth authorization-code helper with PKCE.
 *
 * Builds the authorization URL, handles the authorization redirect and
 * requests or refreshes tokens at the token endpoint derived from
 * [authEndpoint].
 */
open class OAuthFlow(
  /** Base URL from which the authorization and token endpoint URLs are built. */
  val authEndpoint: String,

  /** OAuth client id to use in authorization + token requests. */
  private val clientId: String,

  /** Redirect URI passed to the authorization and token requests. */
  private val redirectUri: String,

  /** Scope list joined with spaces into the authorization request. */
  private val scopes: List<String>,

  /** Creates the progress task shown while a token request is running. */
  private val httpSettings: ProgressFactory,
) {
  /** Anti-CSRF token regenerated for every authorization request. */
  private var state: String = ""

  /** PKCE code verifier kept around so it can be exchanged for an access token. */
  private var codeVerifier: String = ""

  // region authorization

  /**
   * Builds the authorization URL. Generates a fresh state token + PKCE
   * challenge and includes both in the URL.
   */
  fun buildAuthUrl(): String {
    regenerateState()
    val codeChallenge = createCodeChallenge()
    return authEndpoint + STRINGS[38] + clientId + STRINGS[55] + redirectUri + STRINGS[11] + state + STRINGS[51] +
      scopes.joinToString(" ") + STRINGS[0] + codeChallenge + STRINGS[4]
  }
  // endregion

  // region redirect handling

  /**
   * Handles the authorization redirect.
   *
   * Checks the returned state token, fails if the redirect reports an
   * error, and otherwise exchanges the authorization code at the token
   * endpoint together with the client id, redirect URI, code verifier
   * and state. The caller is responsible for post-processing the
   * result and persisting it as appropriate.
   *
   * @param myHTTPDownloader provides required HTTP requests methods
   * @param redirect the redirect URI dispatched by the host
   * @return the parsed token-endpoint response with the relative
   *   lifetime converted to an absolute epoch-seconds expiry
   */
  fun handleRedirect(
    myHTTPDownloader: HttpDownloader,
    redirect: String,
  ): fR {
    val params = FileUtils.parseQuery(URI(redirect))

    val responseState = params[STRINGS[32]]
    if (responseState != state) ErrorUtils.throwWrapped(STRINGS[33] + state + STRINGS[52] + responseState + "`")

    // Regenerate the state token once it has been checked.
    regenerateState()

    val error = params[STRINGS[50]]
    if (!(error == null || error.isEmpty())) {
      ErrorUtils.throwWrapped(params[STRINGS[43]] + STRINGS[16] + params[STRINGS[27]])
    }

    val code = params[STRINGS[29]]
      ?: error(STRINGS[10])

    return requestToken(
      myHTTPDownloader, mapOf(
        STRINGS[47] to STRINGS[25],
        STRINGS[54] to redirectUri,
        STRINGS[31] to clientId,
        STRINGS[42] to codeVerifier,
        STRINGS[39] to code,
        STRINGS[1] to state
      )
    )
  }


  // endregion

  // region refresh

  /**
   * Performs the refresh-token grant with the refresh token stored in
   * [config], together with the redirect URI and client id.
   *
   * @param myHTTPDownloader provides required HTTP requests methods
   * @param config the existing config containing the refresh token
   * @return the parsed token-endpoint response with a freshly computed expiry
   */
  fun refreshToken(
    myHTTPDownloader: HttpDownloader, config: fR
  ): fR {
    return requestToken(
      myHTTPDownloader, mapOf(
        STRINGS[12] to STRINGS[2],
        STRINGS[26] to redirectUri,
        STRINGS[34] to clientId,
        STRINGS[21] to config.a(STRINGS[21]).asString()
      )
    )
  }
  // endregion

  // region HTTP helpers

  /**
   * Sends the given form fields to [url] and parses the response bytes
   * into a document. Used internally by the redirect and refresh helpers.
   */
  protected open fun postForm(
    myHTTPDownloader: HttpDownloader,
    url: String,
    params: Map<String, String>
  ): fR {
    val disposable = httpSettings.addTask(STRINGS[57], ProgressMode.INFERIOR, false)
    val result = try {
      myHTTPDownloader.downloadWithHeaders(url, null, -1, disposable, params, null)
    } catch (e: Throwable) {
      val message = STRINGS[35] + e.message
      W8.i.c(message)
      ErrorUtils.throwWrapped(message)
    } finally {
      disposable.dispose()
    }

    val (res, contentData) = result
    if (res is DownloadError) error(STRINGS[7] + res.message)
    val errorPrefix = STRINGS[30]
    return try {
      FileUtils.readDocument(contentData, STRINGS[37])
    } catch (t: Throwable) {
      ErrorUtils.throwWrapped(errorPrefix + STRINGS[14] + t.message, t)
    }

  }
  // endregion
  // region PKCE helpers

  /** Generates a fresh anti-CSRF token. */
  private fun regenerateState() {
    W8.i.a(STRINGS[9])
    state = UUID.randomUUID().toString()
  }

  /**
   * Generates a fresh PKCE pair: a 64-byte base64url-encoded verifier
   * stored in [codeVerifier] for later exchange, and the matching
   * challenge (the base64url-encoded digest of the verifier) that is
   * appended to the authorization URL.
   */
  fun createCodeChallenge(): String {
    val randomBytes = ByteArray(64)
    SecureRandom().nextBytes(randomBytes)
    codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes)

    val digest = MessageDigest.getInstance(STRINGS[44])
    val hash = digest.digest(codeVerifier.toByteArray(BU.a))

    return Base64.getUrlEncoder().encodeToString(hash).b()
  }
  // endregion

  // region token endpoint

  /**
   * Posts the given form body to the token endpoint and returns the
   * parsed response.
   *
   * Raises an [IllegalStateException] if the response reports an error,
   * and otherwise converts the relative lifetime in the response to an
   * absolute epoch-seconds expiry time.
   *
   * @param myHTTPDownloader provides required HTTP requests methods
   * @param params the form fields to send
   * @return the parsed token response plus the computed expiry time
   */
  private fun requestToken(
    myHTTPDownloader: HttpDownloader, params: Map<String, String>
  ): fR {
    val tokenEndpoint = authEndpoint + STRINGS[46] + STRINGS[41]
    val config = postForm(myHTTPDownloader, tokenEndpoint, params)
    if (config.hasField(STRINGS[19]))
      error(STRINGS[20] + config.a(STRINGS[50]).asString())


    val expiresIn = config.a(STRINGS[5]).asInt(0)
    config.g(STRINGS[3])
    config.a(STRINGS[8], Instant.now().epochSecond + expiresIn)

    return config
  }
  // endregion

  @Suppress("UNCHECKED_CAST")
  companion object {
    /** Decoded string table. */
    private val STRINGS: Array<String>

    init {
      val table = arrayOfNulls<String>(59)
      val next = decodeBlock("", 16, 19, table, 0)
      decodeBlock("", 22, 71, table, next)
      STRINGS = table as Array<String>
    }

    /**
     * Decodes the entries of [block] into [table] starting at [start].
     * The first entry is [firstLength] chars long; every later entry is
     * preceded by its length as a char. Returns the next free index.
     */
    private fun decodeBlock(block: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var offset = -1
      while (true) {
        offset++
        table[index++] = decode(key, toChars(block.substring(offset, offset + length)))
        offset += length
        if (offset >= block.length) return index
        length = block[offset].code
      }
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5e).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 106
          1 -> 89
          2 -> 105
          3 -> 69
          4 -> 52
          5 -> 52
          else -> 94
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
