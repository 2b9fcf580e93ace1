/*
 * Runs an authorization-code sign-in with a proof key. buildAuthorizationUrl creates a random
 * state and code verifier, stores both in the instance and returns a URL carrying the state and
 * the derived challenge. handleCallback checks the redirect's state against the stored one, turns
 * error parameters into exceptions and exchanges the returned code and stored verifier through
 * parseTokenResponse, which posts form fields via fetchJson and decodes a TokenResponse. Because
 * state and verifier are shared mutable fields, buildAuthorizationUrl must run before
 * handleCallback on the same instance.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.TokenResponse
import kotlinx.serialization.json.JsonObject
import java.net.URI
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.tinylog.kotlin.Logger

open class OAuthFlow(
  val clientId: String,
        private val redirectUri: String,
        private val audience: String,
        private val scopes: List<String>,
        private val httpClient: RefreshManager
) {

    /**
     * Holds the value that handleCallback compares the redirect's state parameter against;
     * generateState replaces it.
     */
    private var state: String = ""
    /**
     * Set by createCodeChallenge and sent unchanged in the code exchange, so the challenge in the
     * URL and this verifier must come from the same call.
     */
    private var codeVerifier: String = ""

    fun buildAuthorizationUrl(): String {
        generateState()
        val codeChallange = createCodeChallenge()
        // clientId is used as the base of the URL, with fixed fragments from the string table
        // between the parameters and the scopes joined by a table separator.
        return "${clientId}${strings[34]}" +
                "$redirectUri${strings[37]}" +
                "$audience${strings[22]}" +
                "$state${strings[16]}" +
                "${scopes.joinToString(strings[7])}${strings[40]}" +
                "$codeChallange${strings[15]}"
    }

    suspend fun handleCallback(
            session: HttpDownloader,
            callbackUrl: String
    ): TokenResponse {
        val callbackParams = FileUtils2.parseQuery(URI(callbackUrl))
        val callbackState = callbackParams[strings[35]]
        // A mismatch throws before any error or code parameter is read, so a callback from another
        // attempt is never exchanged.
        if (callbackState != state) {
          ErrorThrower.throwWithCause(
                    "${strings[31]}$state${strings[27]}$callbackState`"
            )
        }
        // The state is replaced once it has matched, so replaying the same callback fails the
        // check; the token request below carries this new value.
        generateState()
        val callbackError = callbackParams[strings[36]]
        if (callbackError?.isNotEmpty() == true) {
            // One specific error value raises RequestFailedException; any other non-empty error
            // throws with two further callback parameters joined into the message.
            if (callbackError == strings[20]) throw RequestFailedException(strings[21])
          ErrorThrower.throwWithCause(
                "${callbackParams[strings[48]]}${strings[28]}${callbackParams[strings[23]]}"
            )
        }
        val authorizationCode = callbackParams[strings[43]]

        authorizationCode?.let {
            return parseTokenResponse(
                    session, mapOf(
                    strings[47] to strings[33],
                    strings[12] to audience,
                    strings[2] to redirectUri,
                    strings[30] to codeVerifier,
                    strings[44] to it,
                    strings[46] to state
            )
            )
        }

        // Reached only when the callback has no error and no authorization code.
        throw IllegalStateException(strings[18])
    }

    suspend fun startAuthorization(
      session: HttpDownloader,
            authorizationCode: String
    ): TokenResponse {
        // Sends four form fields and, unlike handleCallback, no code verifier or state.
        return parseTokenResponse(
                session, mapOf(
                strings[42] to strings[9],
                strings[45] to audience,
                strings[50] to redirectUri,
                strings[51] to authorizationCode
        )
        )
    }

    protected open suspend fun fetchJson(
      session: HttpDownloader,
            url: String,
            data: Map<String, String>
    ): JsonObject {
        // Registers a progress task with the RefreshManager; the finally block awaits it whether
        // or not the fetch succeeds.
        val taskProgress = httpClient.addTaskNamed(strings[17], ProgressMode.INFERIOR)
        val (result, body) = try {
            try {
                session.fetchWithQuery(
                        url,
                        null,
                        -1L,
                        taskProgress,
                        data,
                        null
                )
            } catch (e: Throwable) {
                val message = "${strings[4]}${e.message}"
                Logger.b(message)
                // Transport failures are logged and rethrown as one message, so callers see a
                // single error path.
                ErrorThrower.throwWithCause(message)
            }
        } finally {
            taskProgress.awaitCompletion()
        }
        // A FailureDetails result throws an IllegalStateException before the body is parsed.
        if (result is FailureDetails) {
            throw IllegalStateException("${strings[3]}${result.message}")
        }
        val label = strings[52]
        return try {
            FileUtils2.parseJson(body, strings[14])
        } catch (e: Throwable) {
          ErrorThrower.throwWithCause(
                    "$label${strings[10]}${e.message}", e
            )
        }
    }

    internal suspend fun parseTokenResponse(
      session: HttpDownloader,
            data: Map<String, String>
    ): TokenResponse {
        val url = "${clientId}${strings[41]}"
        val jsonObject = fetchJson(session, url, data)

        // An error key in the reply throws with its value before decoding, so a TokenResponse is
        // built only from replies without it.
        if (jsonObject.containsKey(strings[29])) throw IllegalStateException("${strings[1]}${stringOrDefault(jsonObject[strings[29]])}")
        val tokenResponse = json.decodeFromJsonElement(TokenResponse.serializer(), jsonObject)
        // Turns the relative lifetime into an absolute epoch second: at 1000 with expiresIn 3600
        // this gives 4600; a missing expiresIn gives the current time.
        tokenResponse.expiresAt =
                Instant.now().epochSecond + (tokenResponse.expiresIn ?: 0L)
        return tokenResponse
    }


    private fun generateState() {
        Logger.a(strings[6])
        state = UUID.randomUUID().toString()
    }

    fun createCodeChallenge(): String {
        // 64 random bytes encode to 86 URL-safe characters without padding.
        val codeVerifierBytes = ByteArray(64)
        val secureRandom = SecureRandom()
        secureRandom.nextBytes(codeVerifierBytes)
        codeVerifier =
                Base64.getUrlEncoder().withoutPadding().encodeToString(codeVerifierBytes)

        // Trailing '=' is trimmed so the challenge is unpadded like the verifier.
        return Base64.getUrlEncoder()
                .encodeToString(
                        FileUtils2.digestBytes(
                        codeVerifier.toByteArray(
                        Charsets.UTF_8)
            )
        ).trim('=')
    }

  companion object {
    private val strings: Array<String> = decodeStrings()

    // Unpacks the encoded string table; each entry after the first is preceded by its length
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(53)
      var count = 0
      var packed = ""
      var packedLength = "".length
      // The first pass starts with a 7-character segment and key 86; the second uses 13 and key
      // 50.
      var segmentLength = 7
      var pos = -1
      var key = 86
      var secondPart = false
      while (true) {
        pos++
        table[count++] = xorDecode(key, toCharArray(packed.substring(pos, pos + segmentLength)))
        pos += segmentLength
        if (pos < packedLength) {
          segmentLength = packed[pos].code
          continue
        }
        if (secondPart) {
          break
        }
        packed = ""
        packedLength = "".length
        segmentLength = 13
        pos = -1
        key = 50
        secondPart = true
      }
      return table as Array<String>
    }

    private fun toCharArray(s:String):CharArray{
      val cs = s.toCharArray()
          if (cs.size < 2) {
              // Single-character segments get an extra XOR with 0x5f before xorDecode runs.
              cs[0] = (cs[0].code xor 0x5f).toChar()
          }
      return cs
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles every seven characters and is combined with the pass key.
        val mask = when (index % 7) {
          0 -> 117
          1 -> 62
          2 -> 15
          3 -> 81
          4 -> 48
          5 -> 87
          else -> 95
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      // Interned so equal decoded entries share one String instance.
      return String(chars).intern()
    }
  }

}
