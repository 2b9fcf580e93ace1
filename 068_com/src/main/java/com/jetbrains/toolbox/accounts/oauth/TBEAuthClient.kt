/*
 * Implements the authorization-code-with-PKCE flow against a single auth server, deriving the
 * token and refresh endpoints from the base URL. getAuthURL must run first: it stores a random
 * verifier on the instance and sends only its SHA-256 challenge, and exchangeCode later reads the
 * code from the redirect URI and posts it with that stored verifier. Both token requests go
 * through getToken, which maps transport outcomes to exceptions and stamps an absolute expiry on
 * the decoded token. Literal keys and messages come from a table the companion decodes once, and a
 * companion flag shared by every instance changes how query strings are built.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.NetworkConnectivityException
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.common.asString
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.parseJsonObject
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.platform.security.sha256
import java.net.URI
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.tinylog.kotlin.Logger

class TBEAuthClient(private val authURL: String) {
    private val tokenURL: String = authURL + strings[3]
    private val refreshURL: String = authURL + strings[28]

    /**
     * Per-instance PKCE state: holds no verifier until getAuthURL runs, and each later getAuthURL
     * call replaces it, so only the latest authorization URL can be exchanged.
     */
    private var codeVerifier = ""

    fun getAuthURL(): String {
        val codeChallenge = newCodeVerifier()
        val params = mutableMapOf(
            strings[14] to codeChallenge,
            strings[15] to strings[29]
        )
        return "$authURL?${params.toQueryString()}"
    }

    private fun Map<String, String>.toQueryString(): String {
        val flag = getFlag()
        val parts = ArrayList<String>(size)
        // mutableMapOf keeps insertion order, so the challenge pair always comes first, and it is
        // the only pair emitted when the flag is set.
        for ((key, value) in entries) {
            parts.add("$key=$value")
            if (flag != null) break
        }
        return parts.joinToString("")
    }

    // Stores a fresh verifier and returns its SHA-256 code challenge.
    private fun newCodeVerifier(): String {
        // 64 random bytes give an 86-character unpadded Base64url verifier.
        val bytes = ByteArray(64)
        SecureRandom().nextBytes(bytes)
        codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        val hash = sha256(codeVerifier.toByteArray(Charsets.UTF_8))
        // The 32-byte digest encodes to 44 characters ending in one '='; trimming leaves 43.
        return Base64.getUrlEncoder().encodeToString(hash).trimEnd('=')
    }

    suspend fun getAccessToken(
        session: DownloadSession,
        code: String,
    ): OAuth2Token = getToken(session, tokenURL, accessTokenRequest(code, codeVerifier))

    suspend fun getRefreshToken(
        session: DownloadSession,
        refreshToken: String,
    ): OAuth2Token = getToken(session, refreshURL, refreshTokenRequest(refreshToken))

    private suspend fun getToken(
        session: DownloadSession,
        url: String,
        data: JsonObject,
    ): OAuth2Token {
        // The clock is read before the request, so network latency shortens the computed lifetime
        // rather than extending it.
        val authTime = Instant.now()

        // Exceptions thrown by the post are logged and routed through errorResult instead of
        // escaping directly.
        val (result, bytes) = runCatching { session.post(url, null, data) }
            .getOrElse {
                val message = "${strings[7]}${it.message}"
                Logger.warn(it) { message }
                errorResult(message)
            }

        // A distinct exception type lets callers tell being offline apart from the server refusing
        // the grant.
        if (result is DownloadResult.NotConnected) {
            throw NetworkConnectivityException("${strings[4]}$url")
        }

        if (result is DownloadResult.Failed) {
            // The response body goes into the message; if it cannot be decoded, a fixed table
            // entry is used instead.
            val text = runCatching { bytes.toString(Charsets.UTF_8) }.getOrDefault(strings[1])
            throw AuthorizationRejectionException("${strings[6]}${result.error}${strings[12]}$text")
        }

        val content = strings[0]

        val jsonObject = try {
            bytes.parseJsonObject(strings[2])
        } catch (t: Throwable) {
            errorResult("$content${strings[10]}${t.message}", t)
        }

        // A response that parses as JSON but carries this key is treated as an error and thrown as
        // IllegalStateException by error().
        if (jsonObject.containsKey(strings[25])) {
            error("${strings[23]}${jsonObject[strings[13]].asString()}")
        }

        return jsonx.decodeFromJsonElement(OAuth2Token.serializer(), jsonObject).let { token ->
            val tokenDuration = arrayOf(token.expiresIn, token.refreshExpiresIn).filterNotNull().minOrNull() ?: 0L
            token.copy(expiresAtTimestamp = authTime.epochSecond + tokenDuration)
        }
    }

    suspend fun exchangeCode(session: DownloadSession, uri: URI): OAuth2Token {
        // The redirect URI's query carries either an error or the authorization code.
        val input = uri.parseQuery()

        val error = input[strings[13]]
        if (!error.isNullOrEmpty()) {
            // One specific error value becomes an AuthorizationRejectionException, and any other
            // error goes to errorResult.
            if (error == strings[11]) {
                val errorDescription = strings[30]
                throw AuthorizationRejectionException(errorDescription)
            }
            errorResult("${input[strings[8]]}${strings[10]}${input[strings[20]]}")
        }

        // A redirect with no error and no code fails with IllegalStateException.
        val code = input[strings[27]] ?: error(strings[9])

        val result = getAccessToken(session, code)

        if (ApplicationManagerImpl.getFlag() != null) {
            // Unqualified, this calls the companion's setFlag, and its non-null value changes how
            // toQueryString behaves on later getAuthURL calls.
            setFlag("")
        }

        return result
    }

    private fun accessTokenRequest(
        code: String,
        codeVerifier: String,
    ): JsonObject {
        return JsonObject(
            mapOf(
                strings[24] to JsonPrimitive(code),
                strings[22] to JsonPrimitive(codeVerifier),
            )
        )
    }

    private fun refreshTokenRequest(refreshToken: String): JsonObject {
        return JsonObject(
            mapOf(
                strings[21] to JsonPrimitive(refreshToken),
            )
        )
    }

    companion object {
        /**
         * Companion state, so it is shared by every TBEAuthClient in the process.
         */
        private var flagValue: String? = null

        // Decodes the string table: two blocks of length-prefixed chunks, each with its own key.
        private val strings: Array<String> = run {
            val strs = arrayOfNulls<String>(31)
            var ix = 0
            var s = ""
            var l = s.length
            var delim = ')'.code
            // Resets the shared flag whenever the table is initialized.
            setFlag(null)
            var d = -1
            var seed = 66
            var secondBlock = false
            // Each pass slices one chunk of delim characters after position d, and the character
            // after that chunk gives the next chunk's length. When the first block runs out, the
            // loop restarts on the second block with its own seed and a starting length of 7, and
            // after that block it stops.
            while (true) {
                d++
                strs[ix++] = decryptString(seed, s.substring(d, d + delim).symbols())
                d += delim
                if (d < l) {
                    delim = s[d].code
                    continue
                }
                if (secondBlock) break
                s = ""
                l = s.length
                delim = 7
                d = -1
                seed = 28
                secondBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            (strs as Array<String>)
        }

        @JvmStatic
        fun setFlag(value: String?) {
            flagValue = value
        }

        @JvmStatic
        fun getFlag(): String? {
            return flagValue
        }

        private fun String.symbols(): CharArray {
            val chars = toCharArray()
            // A one-character chunk is XORed with 0x27 before the shared decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x27).toChar()
            }
            return chars
        }

        private fun decryptString(seed: Int, input: CharArray): String {
            for (i in input.indices) {
                // The key repeats every seven characters and is XORed with the block's seed, and
                // the result is interned.
                val ks = when (i % 7) {
                    0 -> 'T'.code
                    1 -> 'V'.code
                    2 -> 'Z'.code
                    3 -> '\"'.code
                    4 -> '*'.code
                    5 -> '_'.code
                    else -> '\''.code
                }
                input[i] = (input[i].code xor (seed xor ks)).toChar()
            }
            return String(input).intern()
        }
    }
}
