package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.tinylog.a.W7

/**
 * PKCE OAuth2 authorization flow:
 *  1. [buildAuthorizationUrl] — generates a state + PKCE challenge and returns
 *     the authorization URL the user must open in a browser.
 *  2. [completeAuthorization] — exchanges the authorization code in the callback URL
 *     for a token object.
 *
 * String literals are XOR-encoded and decoded at class-load time in the companion object.
 */
open class PkceAuthFlow(
    val baseUrl: String,
    private val clientId: String,
    private val redirectUri: String,
    private val scopes: List<String>,
    private val transport: TaskFactory,
) {

    private var state: String = ""
    private var codeVerifier: String = ""

    /** Builds the URL the user must open in a browser to complete authorization. */
    fun buildAuthorizationUrl(): String {
        generateState()
        val codeChallenge = generateCodeChallenge()
        return "$baseUrl${strings[41]}$clientId" +
            "${strings[39]}$redirectUri" +
            "${strings[23]}$state" +
            "${strings[25]}${scopes.joinToString(" ")}" +
            "${strings[44]}$codeChallenge" +
            strings[34]
    }

    /**
     * Requests a token using a value taken from the given [userAuthToken].
     */
    fun authorizeWithRequest(httpClient: HttpDownloader, userAuthToken: fR): fR {
        val userAuthTokenStr = userAuthToken.a(strings[51]).getString()
        val payload = mapOf(
            strings[40] to strings[35],
            strings[45] to clientId,
            strings[51] to userAuthTokenStr,
        )
        return fetchTokenWithExpiry(httpClient, payload)
    }

    /**
     * Exchanges the authorization code contained in [callbackUrl] for a token.
     * @throws Exception if the state does not match, an error is reported or the code is missing.
     */
    fun completeAuthorization(httpClient: HttpDownloader, callbackUrl: String): fR {
        val callbackUri = URI(callbackUrl)
        val queryParams = parseQuery(callbackUri)
        val receivedState = queryParams[strings[32]]
        if (receivedState != state) {
            wrapError("${strings[37]}$state${strings[42]}$receivedState`")
        }
        generateState()

        val error = queryParams[strings[19]].takeIf { !it.isNullOrEmpty() }
        if (error != null) {
            wrapError("${queryParams[strings[11]]}${strings[17]}${queryParams[strings[38]]}")
        }

        val code = queryParams[strings[14]] ?: error(strings[9])

        val payload = mapOf(
            strings[15] to strings[4],
            strings[6] to redirectUri,
            strings[8] to clientId,
            strings[33] to codeVerifier,
            strings[13] to code,
            strings[54] to state,
        )
        return fetchTokenWithExpiry(httpClient, payload)
    }

    /** Creates a new code verifier and returns its encoded digest. */
    fun generateCodeChallenge(): String {
        val bytes = ByteArray(64).also { SecureRandom().nextBytes(it) }
        codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        val digest = MessageDigest.getInstance(strings[16]).digest(codeVerifier.toByteArray())
        return Base64.getUrlEncoder().encodeToString(digest).trim('=')
    }

    private fun generateState() {
        W7.i.a(strings[36])
        state = UUID.randomUUID().toString()
    }

    private fun fetchTokenWithExpiry(httpClient: HttpDownloader, payload: Map<String, String>): fR {
        val tokenResponse = sendRequest(httpClient, "$baseUrl${strings[52]}${strings[7]}", payload)
        val expiresIn = tokenResponse.a(strings[20]).getInt(0)
        tokenResponse.g(strings[26])
        tokenResponse.a(strings[27], Instant.now().epochSecond + expiresIn)
        return tokenResponse
    }

    protected open fun sendRequest(httpClient: HttpDownloader, url: String, payload: Map<String, String>): fR {
        val progress = transport.startTask(strings[5], ItemVisibility.INFERIOR)
        val response = try {
            httpClient.request(url, null, -1L, progress, payload, null)
        } catch (t: Throwable) {
            val wrappedError = "${strings[0]}${t.message}"
            W7.i.c(wrappedError)
            wrapError(wrappedError)
        } finally {
            progress.stop()
        }
        val (statusCode, bodyBytes) = response
        return try {
            readDocument(bodyBytes, strings[48])
        } catch (t: Throwable) {
            wrapError("${strings[31]}${strings[18]}${t.message}", t)
        }
    }

    companion object {
        private val strings: Array<String>

        init {
            // Each chunk is prefixed by its length; the table is stored in two parts with different keys.
            val decoded = Array(55) { "" }
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = '!'.code
            var position = -1
            var key = 54
            var lastPart = false

            while (true) {
                position++
                val chunk = data.substring(position, position + chunkLength)
                decoded[count++] = chunk.toXorChars().decodeString(key)
                position += chunkLength
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                dataLength = data.length
                chunkLength = 3
                position = -1
                key = 42
                lastPart = true
            }
            strings = decoded
        }

        private fun String.toXorChars(): CharArray {
            val chars = this.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x71).toChar()
            return chars
        }

        private fun CharArray.decodeString(key: Int): String {
            for (index in indices) {
                val mask = when (index % 7) {
                    0 -> 19
                    1 -> 55
                    2 -> 116
                    3 -> 3
                    4 -> 92
                    5 -> 127
                    else -> 113
                }
                this[index] = (this[index].code xor (key xor mask)).toChar()
            }
            return String(this).intern()
        }
    }

}
