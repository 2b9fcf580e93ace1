/*
 * Runs an OAuth-style authorization-code exchange with a PKCE verifier. buildAuthorizationUrl
 * stores a new random state and code verifier in this instance and puts the state and derived
 * challenge into the URL. handleRedirect checks the callback's state against the stored one before
 * sending the code and stored verifier through fetchTokens and requestToken. So
 * buildAuthorizationUrl must run on the same instance before handleRedirect. refreshToken uses the
 * same token path with a value read from the stored fR.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID

open class PkceAuthClient(
  val clientId: String,
  private val redirectUri: String,
  private val audience: String,
  private val scopes: List<String>,
  private val options: RequestOptions
) {

  private var state = ""
  private var codeVerifier = ""

  /**
   * Every call replaces state and verifier, so only the URL from the latest call can pass a later
   * handleRedirect.
   */
  fun buildAuthorizationUrl(): String {
    generateState()
    val codeChallenge = createCodeChallenge()
    return clientId +
      strings[23] + redirectUri +
      strings[8] + audience +
      strings[4] + state +
      strings[26] + scopes.joinToString(" ") +
      strings[33] + codeChallenge +
      strings[16]
  }

  fun handleRedirect(httpFetcher: HttpFetcher, callbackUrl: String): fR {
    val parsedUrl = URI(callbackUrl)
    val redirectQuery = parseQuery(parsedUrl)

    val receivedState = redirectQuery[strings[1]]
    if (receivedState != state) {
      throwWrapped(strings[48] + state + strings[35] + receivedState + '`')
    }
    // The state is renewed only after a match, so replaying the same callback URL then fails the
    // state check.
    generateState()

    // A non-empty value under this key aborts with a message joined from two other query values.
    if (!redirectQuery[strings[17]].isNullOrEmpty()) {
      throwWrapped(redirectQuery[strings[54]] + strings[9] + redirectQuery[strings[51]])
    }

    val code = redirectQuery[strings[20]]
    if (code != null) {
      return fetchTokens(
        httpFetcher,
        mapOf(
          strings[7] to strings[45],
          strings[12] to audience,
          strings[42] to redirectUri,
          strings[0] to codeVerifier,
          strings[44] to code,
          strings[28] to state
        )
      )
    } else {
      // error() throws IllegalStateException when the callback carries no code.
      error(strings[27])
    }
  }

  fun refreshToken(httpFetcher: HttpFetcher, storage: fR): fR {
    return fetchTokens(
      httpFetcher, mapOf(
        strings[24] to strings[3],
        strings[25] to redirectUri,
        strings[13] to storage.a(strings[13]).asString()
      )
    )
  }

  protected open fun requestToken(
    httpFetcher: HttpFetcher,
    url: String,
    parameters: Map<String, String>
  ): fR {
    // The finally block removes this session whether the fetch returns or throws.
    val session = options.startSession(strings[30], ProgressType.INFERIOR)
    val data = try {
      httpFetcher.fetchWithHeaderMap(url, null, -1L, session, parameters, null)
    } catch (ex: Throwable) {
      val message = strings[36] + ex.message
      W7.i.c(message)
      throwWrapped(message)
    } finally {
      session.remove()
    }
    return try {
      // Only the second element of the fetched pair is parsed into the returned fR.
      parseFromBytes(data.second, strings[43])
    } catch (ex: Throwable) {
      throwWrapped(strings[11] + strings[19] + ex.message, ex)
    }
  }

  private fun generateState() {
    W7.i.a(strings[40])
    state = UUID.randomUUID().toString()
  }

  /**
   * Sixty-four random bytes give an 86-character unpadded base64url verifier. The challenge is the
   * digest of its UTF-8 bytes, with trailing '=' trimmed so it matches the unpadded encoding.
   */
  fun createCodeChallenge(): String {
    val randomBytes = ByteArray(64)
    SecureRandom().nextBytes(randomBytes)
    codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes)
    val digestAlgorithm = strings[46]
    val digest = MessageDigest.getInstance(digestAlgorithm).digest(codeVerifier.toByteArray(Charsets.UTF_8))
    return Base64.getUrlEncoder().encodeToString(digest).trimEnd(*charArrayOf('='))
  }

  // Replaces the relative token lifetime in the response with an absolute epoch second.
  private fun fetchTokens(httpFetcher: HttpFetcher, parameters: Map<String, String>): fR {
    val response =
      requestToken(httpFetcher, clientId + strings[52] + strings[34], parameters)
    // A value that is missing or not an int falls back to 0. For 3600 at epoch second 1000, the
    // stored value is 4600.
    val expiresIn = response.a(strings[6]).asIntOrDefault(0)
    response.g(strings[32])
    response.a(strings[38], Instant.now().epochSecond + expiresIn)
    return response
  }

  companion object {
    // Encoded string table, decoded once when the class is initialised.
    private val strings: Array<String>

    init {
      val table = arrayOfNulls<String>(55)
      var count = 0
      var encoded = ""
      var length = encoded.length
      var chunkLength = 13
      var pos = -1
      var key = 95
      var secondPart = false
      // Decodes the first string in chunks starting with 13 characters, each next length read from
      // the character that follows a chunk. It then restarts on the second string with key 75 and
      // length 11, stopping after that part.
      while (true) {
        pos++
        table[count++] = decode(key, toKeyChars(encoded.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
          chunkLength = encoded[pos].code
          continue
        }
        if (secondPart) {
          break
        }
        encoded = ""
        length = encoded.length
        chunkLength = 11
        pos = -1
        key = 75
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      strings = table as Array<String>
    }

    private fun toKeyChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        // Only a one-character chunk gets this extra XOR with 0xa.
        chars[0] = (chars[0].code xor 0xa).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // Masks cycle every seven characters. At index 8 the mask is 58, so with key 95 the
        // character is XORed with 101.
        val mask = when (index % 7) {
          0 -> 70
          1 -> 58
          2 -> 18
          3 -> 90
          4 -> 37
          5 -> 40
          else -> 10
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
