/*
 * Runs an OAuth authorization-code flow with PKCE against serverUrl. buildAuthorizationUrl creates
 * a fresh state and code verifier and returns the browser URL. handleRedirect then checks the
 * redirect's state and error parameters and trades the code for a token, while exchangeCode trades
 * a code without state or verifier. Both exchanges go through fetchToken, which posts form data
 * through postRequest, rejects error replies and stamps an absolute expiry. The mutable state and
 * codeVerifier fields link these calls, so buildAuthorizationUrl must run before handleRedirect on
 * the same instance.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.model.AccessToken
import org.tinylog.kotlin.Logger
import java.net.URI
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID

open class OAuthClient(
    val serverUrl: String,
    private val clientId: String,
    private val redirectUri: String,
    private val scopes: List<String>,
    private val httpClient: TaskManager,
) {
    // OAuth state and PKCE verifier, regenerated for each authorization attempt
    private var state: String = ""
    private var codeVerifier: String = ""

    fun buildAuthorizationUrl(): String {
        // Both values are regenerated before the URL is built, so each URL carries a new state and
        // a challenge that matches the verifier that handleRedirect will send later.
        generateState()
        val challenge = generateCodeVerifier()
        return buildString {
            append(serverUrl)
            append(EF[49])
            append(clientId)
            append(EF[21])
            append(redirectUri)
            append(EF[20])
            append(state)
            append(EF[5])
            append(scopes.joinToString(EF[39]))
            append(EF[22])
            append(challenge)
            append(EF[6])
        }
    }

    /**
     * Throws through renderError if the redirect's state differs from the stored one or the
     * redirect carries an error. Throws IllegalStateException if no code is present.
     */
    suspend fun handleRedirect(session: ProxyFetcher, url: String): AccessToken {
        val params = URI(url).parseQueryParams()
        val received = params[EF[8]]
        if (received != state) {
            renderError("${EF[36]}$state${EF[15]}$received`")
        }
        // Replacing the state right after the check means a second redirect with the same state
        // value fails the comparison.
        generateState()

        val error = params[EF[18]]
        if (!error.isNullOrEmpty()) {
            // One specific error value raises MessageException. Every other error goes to
            // renderError with two other query parameters joined by a separator.
            if (error == EF[50]) {
                throw MessageException(EF[9])
            }
            renderError(params[EF[11]] + EF[24] + params[EF[0]])
        }

        val code = params[EF[33]] ?: throw IllegalStateException(EF[2])

        return fetchToken(
            session, mapOf(
                EF[1] to EF[29],
                EF[4] to redirectUri,
                EF[43] to clientId,
                EF[31] to codeVerifier,
                EF[47] to code,
                EF[23] to state
            )
        )
    }

    /**
     * Sends only the code, client and redirect values, with no PKCE verifier or state, for a code
     * obtained outside handleRedirect.
     */
    suspend fun exchangeCode(session: ProxyFetcher, code: String): AccessToken =
        fetchToken(
            session, mapOf(
                EF[14] to EF[35],
                EF[42] to redirectUri,
                EF[17] to clientId,
                EF[41] to code
            )
        )

    internal suspend fun fetchToken(session: ProxyFetcher, data: Map<String, String>): AccessToken {
        val tokenUrl = "$serverUrl${EF[7]}"
        val json = postRequest(session, tokenUrl, data)

        // An error key in the reply is turned into an exception before decoding, so an error body
        // is never decoded as a token.
        if (json.containsKey(EF[52])) {
            val desc = json[EF[52]].getContentOrDefault()
            throw IllegalStateException("${EF[48]}$desc")
        }
        val token = JsonHelpers.json.decodeFromJsonElement(AccessToken.serializer(), json)
        // Converts the relative lifetime into epoch seconds. For example, at now=1000 with
        // expiresIn=3600, expiresAt is 4600. A missing expiresIn makes the token expire at the
        // current second.
        token.expiresAt = Instant.now().epochSecond + (token.expiresIn ?: 0L)
        return token
    }

    protected open suspend fun postRequest(
        session: ProxyFetcher,
        url: String,
        data: Map<String, String>
    ): JsonObject {
        // The task is opened before the request and finished in the finally block, so it ends
        // whether the fetch succeeds or throws.
        val reporter = httpClient.startTask(
            EF[40],
            FetchMode.INFERIOR
        )
        val (response, content) = try {
            try {
                session.fetchWithQuery(
                    url = url,
                    headers = null,
                    maxBytes = -1,
                    reporter = reporter,
                    data = data,
                    allowCredentials = null
                )
            } catch (e: Throwable) {
                val msg = "${EF[32]}${e.message}"
                Logger.b(msg)
                // renderError does not return here, because its result stands in for the
                // destructured pair.
                renderError(msg)
            }
        } finally {
            reporter.finish()
        }

        // A Credentials2 response is rejected by name instead of being parsed as JSON.
        if (response is Credentials2) {
            throw IllegalStateException("${EF[16]}${response.name}")
        }

        return try {
            content.parseJson(EF[37])
        } catch (e: Throwable) {
            renderError("${EF[27]}${EF[3]}${e.message}", e)
        }
    }

    private fun generateState() {
        Logger.a(EF[10])
        // The name bytes holds the 36-character UUID string, not raw bytes.
        val bytes = UUID.randomUUID().toString()
        state = bytes
    }

    fun generateCodeVerifier(): String {
        // A 64-byte verifier encodes to 86 unpadded base64url characters. The SHA-256 digest is 32
        // bytes, which encodes to 44 characters and 43 after the trailing '=' is trimmed.
        val bytes = ByteArray(64)
        SecureRandom().nextBytes(bytes)
        codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        val digest = codeVerifier.toByteArray().sha256()
        return Base64.getUrlEncoder().encodeToString(digest).trimEnd('=')
    }

    companion object {
        // Strings are kept encoded and decoded once when the class is loaded
        private val EF = Array(53) { "" }.apply {
            var _i = 0

            // Changes the array in place, XORing each char with i and with a key that repeats
            // every 7 positions. The result is interned.
            fun decode(i: Int, input: CharArray): String {
                for (_j in input.indices) {
                    input[_j] = (input[_j].code xor i xor when (_j % 7) {
                        0 -> 70; 1 -> 92; 2 -> 116; 3 -> 38
                        4 -> 50; 5 -> 100; else -> 120
                    }).toChar()
                }
                return String(input).intern()
            }

            var s = ""
            var sl = s.length
            var sn = 10
            var sm = -1
            while (true) {
                sm++
                val raw = s.substring(sm, sm + sn)
                val ch = raw.toCharArray()
                // A single-char chunk gets an extra XOR with 0x78 before the shared decoding.
                if (ch.size < 2) ch[0] = (ch[0].code xor 0x78).toChar()
                val i = 62
                this[_i++] = decode(i, ch)
                sm += sn
                if (sm < sl) {
                    sn = s[sm].code
                    continue
                }
                break
            }

            s = ""
            sl = s.length
            sn = 11
            sm = -1
            while (true) {
                sm++
                val raw = s.substring(sm, sm + sn)
                val ch = raw.toCharArray()
                if (ch.size < 2) ch[0] = (ch[0].code xor 0x78).toChar()
                val i = 31
                this[_i++] = decode(i, ch)
                sm += sn
                if (sm < sl) {
                    sn = s[sm].code
                    continue
                }
                break
            }
        }
    }
}
