/*
 * Runs an OAuth-style authorization code exchange. buildAuthorizationUrl assembles a login URL
 * that carries a fresh random state and a code challenge. handleCallback checks the returned query
 * against that state and trades the code for a token, while refreshToken renews one. Both token
 * paths go through requestToken, which posts through sendRequest and stamps an absolute expiry on
 * the parsed result. The state and codeVerifier fields are shared between calls, so handleCallback
 * only matches the URL from the latest buildAuthorizationUrl on the same instance.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.tinylog.a.W7

open class OAuthFlow(
    val clientId: String,
    private val redirectUri: String,
    private val callbackUri: String,
    private val scopes: List<String>,
    private val transport: ProgressFactory,
) {
    /**
     * Holds random UUID text, replaced by generateState before each URL is built and again after
     * each successful callback check.
     */
    private var state: String = ""
    /**
     * Set only by createCodeChallenge, and it must survive the redirect so handleCallback can send
     * it along with the code.
     */
    private var codeVerifier: String = ""

    /**
     * state is regenerated before the challenge, so each URL carries new values and calling this
     * again invalidates the callback of any earlier URL.
     */
    fun buildAuthorizationUrl(): String {
        generateState()
        val challenge = createCodeChallenge()
        val builder = StringBuilder()
        builder.append(clientId).append(strings[1])
        builder.append(redirectUri).append(strings[0])
        builder.append(callbackUri).append(strings[32])
        builder.append(state).append(strings[46])
        builder.append(scopes.joinToString(" ")).append(strings[8])
        builder.append(challenge).append(strings[22])
        return builder.toString()
    }

    /**
     * A mismatched state throws before any network call is made. The query parameter holding the
     * code must be present, or an IllegalStateException is thrown.
     */
    fun handleCallback(client: HttpClient, callbackUrl: String): fR {
        val params = FileCopier.parseQuery(URI(callbackUrl))
        val returnedState = params[strings[27]]
        if (returnedState != state) {
            ErrorReporter2.throwWrapped(strings[23] + this.state + strings[12] + returnedState + '`')
        }
        // Replacing state right after a match means the same callback URL fails if it is handled a
        // second time.
        generateState()

        // Only a non-empty error value aborts; an empty one falls through to the code lookup.
        val error = params[strings[40]]
        if (error != null && error.isNotEmpty()) {
            ErrorReporter2.throwWrapped(params[strings[16]] + strings[53] + params[strings[7]])
        }

        val code = params[strings[31]]
            ?: throw IllegalStateException(strings[42])

        return requestToken(
            client,
            mapOf(
                strings[50] to strings[3],
                strings[43] to callbackUri,
                strings[24] to redirectUri,
                strings[28] to codeVerifier,
                strings[37] to code,
                strings[33] to state
            )
        )
    }

    /**
     * Reads the refresh value from a previously returned result, so context must come from
     * handleCallback or an earlier refresh.
     */
    fun refreshToken(client: HttpClient, context: fR): fR {
        return requestToken(
            client,
            mapOf(
                strings[51] to strings[25],
                strings[15] to redirectUri,
                strings[48] to nodeText(context.a(strings[48]))
            )
        )
    }

    /**
     * Open so subclasses can replace the network call. Fetch failures and parse failures are both
     * rethrown through ErrorReporter2 with the cause's message attached.
     */
    protected open fun sendRequest(
        client: HttpClient,
        url: String,
        params: Map<String, String>
    ): fR {
        val reporter = transport.createTask(strings[35], Priority.INFERIOR)
        val (response, responseBody) = try {
            client.fetchWithHeaders(url, null, -1L, reporter, params, null)
        } catch (t: Throwable) {
            val msg = strings[9] + t.message
            W7.i.c(msg)
            ErrorReporter2.throwWrapped(msg)
        } finally {
            // Runs whether the fetch succeeds or throws, so the progress task is unregistered in
            // both cases.
            reporter.unregister()
        }

        val prefix = strings[52]
        try {
            return FileCopier.parseTree(responseBody, strings[47])
        } catch (t: Throwable) {
            ErrorReporter2.throwWrapped(prefix + strings[30] + t.message, t)
        }
    }

    private fun requestToken(
        client: HttpClient,
        params: Map<String, String>
    ): fR {
        val url = clientId + strings[39] + strings[36]
        val context = sendRequest(client, url, params)

        // A missing lifetime field counts as 0, which gives an expiry equal to the current second.
        val expiresIn = nodeInt(context.a(strings[11]), 0)
        context.g(strings[14])
        val now = Instant.now()
        // Stores absolute epoch seconds: with now at 1000 and a lifetime of 3600, the stored value
        // is 4600.
        context.a(strings[26], now.epochSecond + expiresIn)

        return context
    }

    private fun generateState() {
        W7.i.a(strings[19])
        state = UUID.randomUUID().toString()
    }

    /**
     * Draws 64 random bytes, which encode to an 86-character unpadded URL-safe verifier, then
     * returns the verifier's digest in the same encoding. It also overwrites codeVerifier, so
     * calling it on its own breaks a pending flow.
     */
    fun createCodeChallenge(): String {
        val bytes = ByteArray(64)
        SecureRandom().nextBytes(bytes)
        codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        val md = MessageDigest.getInstance(strings[4])
        val hash = md.digest(codeVerifier.toByteArray(Charsets.UTF_8))
        return Base64.getUrlEncoder().encodeToString(hash).trimEnd('=')
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the class's encoded string table, block by block.
        private fun decodeStrings(): Array<String> {
            val result = Array(55) { "" }
            var idx = 0
            var len = "" .length
            var keyPadded = -1
            var keyParsed = 14
            loop@ while (true) {
                var key = 63
                keyPadded++
                var block = "".substring(keyPadded, keyPadded + keyParsed)
                var iter = -1
                while (true) {
                    val s =   decodeString(key, toCharArrayAdjusted(block))
                    when (iter) {
                        0 -> {
                            result[idx++] = s
                            keyPadded += keyParsed
                            if (keyPadded < len) {
                                keyParsed = "".get(keyPadded).code
                            } else {
                                return result
                            }
                        }
                        else -> {
                            result[idx++] = s
                            keyPadded += keyParsed
                            if (keyPadded < len) {
                                keyParsed = "".get(keyPadded).code
                                continue@loop
                            }
                            len = "".length
                            keyParsed = 2
                            keyPadded = -1
                        }
                    }
                    key = 14
                    iter = 0
                    keyPadded++
                    block = "".substring(keyPadded, keyPadded + keyParsed)
                }
            }
        }
        /**
         * Flips bits of the first char only when the array has fewer than two chars; longer arrays
         * are returned unchanged.
         */
        private fun toCharArrayAdjusted(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) cs[0] = (cs[0].code xor 40).toChar()
            return cs
        }


        /**
         * XORs each char in place with key combined with a seven-value cycle chosen by position,
         * then interns the resulting string.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val k = when (i % 7) { 0 -> 89; 1 -> 72; 2 -> 30; 3 -> 69; 4 -> 39; 5 ->101; else -> 40 }
                chars[i] = (chars[i].code xor (key xor k)).toChar()
            }
            return String(chars).intern()
        }
    }
}
