/*
 * Runs an OAuth authorization-code login with a PKCE code challenge, then exchanges the code or a
 * refresh value for a token response. describe() replaces the state and code verifier and folds
 * them into a string with the client, redirect, authority, scopes and challenge. finishLogin()
 * must come after it: it checks the redirect's state against the stored one and sends the stored
 * verifier to fetchToken(). Every request goes through sendRequest(), which holds a low-priority
 * RequestScheduler registration only while fetching and parses the body as JSON. All literal text
 * is read by index from a table built once in the companion.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlin.text.b
import org.tinylog.a.W9

/**
 * Implements OAuth 2.0 authorization code flow with PKCE.
 *
 * @param scopes requested scopes.
 */
open class OAuthClient(
    val clientId: String,
    private val redirectUri: String,
    private val authority: String,
    private val scopes: List<String>,
    private val requestPolicy: RequestScheduler,
) {

    companion object {

        /**
         * Every parameter name, message and URL piece below is read by index from this table, so
         * each index must match its slot in the unpacked data.
         */
        private val strings: Array<String> = decryptStrings()

        /**
         * The second unpack continues at the slot count returned by the first, each call with its
         * own first chunk length and key; unfilled slots would stay null despite the cast.
         */
        private fun decryptStrings(): Array<String> {
            val result = arrayOfNulls<String>(60)
            val count = unpack("", '\n'.code, 21, result, 0)
            unpack("", '\u0007'.code, 40, result, count)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Splits a packed string into length-prefixed chunks and decodes each one.
        private fun unpack(
            packed: String,
            firstLength: Int,
            key: Int,
            into: Array<String?>,
            start: Int,
        ): Int {
            // After the first chunk, each chunk is preceded by one char whose code is its length;
            // the loop returns the next free slot once pos reaches the end of the packed text.
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                into[count++] = decode(key, mask(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    return count
                }
                length = packed[pos].code
                pos++
            }
        }

        /**
         * Only a one-char chunk has that char XORed with 6; longer chunks pass through unchanged.
         */
        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        private fun decode(
            key: Int,
            chars: CharArray,
        ): String {
            for (index in chars.indices) {
                // The salt repeats every seven positions, so index 9 uses the same salt as index
                // 2; each char is XORed with key XOR salt.
                val salt = when (index % 7) {
                    0 -> 86
                    1 -> 94
                    2 -> 100
                    3 -> 14
                    4 -> 80
                    5 -> 96
                    else -> 6
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    // Random state value, checked against the one returned in the authorization response.
    private var state = ""

    // PKCE code verifier, sent with the token request.
    private var codeVerifier = ""

    /**
     * Each call replaces both state and codeVerifier, so only a redirect carrying the most recent
     * call's state passes finishLogin.
     */
    fun describe(): String {
        this.resetState()
        val challenge = this.createChallenge()
        return "$clientId${strings[1]}${redirectUri}${strings[37]}${authority}${strings[4]}$state${strings[58]}${scopes.joinToString(strings[56])}${strings[33]}$challenge${strings[29]}"
    }

    fun finishLogin(httpFetcher: HttpFetcher, redirect: String): fR {
        val query = URI(redirect).parseQuery()
        val returnedState = query[strings[45]]
        // An absent state counts as a mismatch; fail does not return, so the code below runs only
        // on a match.
        if (returnedState != state) {
            fail("${strings[16]}$state${strings[59]}$returnedState`")
        }
        // Replacing the state right after a match keeps the same redirect from passing the check
        // again.
        resetState()
        if (query[strings[26]]?.isNotEmpty() == true) {
            fail("${query[strings[53]]}${strings[14]}${query[strings[46]]}")
        }
        // A missing code raises IllegalStateException with the message from the table.
        val code = checkNotNull(query[strings[32]]) { strings[6] }
        val parameters = mapOf(
            strings[10] to strings[28],
            strings[22] to authority,
            strings[36] to redirectUri,
            strings[39] to codeVerifier,
            strings[47] to code,
            strings[50] to state,
        )
        return fetchToken(httpFetcher, parameters)
    }

    /**
     * Copies one field of the given token into the request under the same name; state and
     * codeVerifier are left untouched.
     */
    fun refresh(httpFetcher: HttpFetcher, token: fR): fR {
        return fetchToken(
            httpFetcher,
            mapOf(
                strings[19] to strings[49],
                strings[41] to authority,
                strings[55] to redirectUri,
                strings[23] to token.a(strings[23]).stringValue(),
            ),
        )
    }

    protected open fun sendRequest(
        httpFetcher: HttpFetcher,
        url: String,
        map: Map<String, String>,
    ): fR {
        // The finally block unregisters this registration whether the fetch succeeds or throws.
        val registration = requestPolicy.register(strings[7], Priority.INFERIOR)
        val response: Pair<DownloadResult, ByteArray>
        try {
            response = httpFetcher.fetchWithHeaders(
                url,
                null,
                -1L,
                (registration),
                map,
                null,
            )
        } catch (e: Throwable) {
            val message = "${strings[2]}${e.message}"
            W9.i.c(message)
            fail(message)
        } finally {
            registration.unregister()
        }
        val result = response.first
        val body = response.second
        // A DownloadError result raises IllegalStateException; otherwise JSON parse failures are
        // passed to fail with the cause attached.
        if (result is DownloadError) {
            error("${strings[44]}${result.error}")
        }
        val errorPrefix = strings[31]
        return try {
            body.parseJson(strings[17])
        } catch (e: Throwable) {
            fail("${errorPrefix}${strings[13]}${e.message}", e)
        }
    }

    private fun resetState() {
        W9.i.a(strings[34])
        // A new random UUID on every call.
        state = UUID.randomUUID().toString()
    }

    fun createChallenge(): String {
        // 64 random bytes become an 86-char URL-safe verifier (512 bits / 6 bits per char, rounded
        // up); it is stored for the token request before its digest is taken.
        val randomBytes = ByteArray(64)
        SecureRandom().nextBytes(randomBytes)
        val verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes)
        codeVerifier = verifier
        val digest = MessageDigest.getInstance(strings[40]).digest(codeVerifier.toByteArray(Charsets.UTF_8))
        val encoded = Base64.getUrlEncoder().encodeToString(digest)
        return encoded.b('=')
    }

    private fun fetchToken(
        httpFetcher: HttpFetcher,
        map: Map<String, String>,
    ): fR {
        val response = sendRequest(httpFetcher, "$clientId${strings[24]}${strings[38]}", map)
        if (response.hasField(strings[25])) {
            error("${strings[57]}${response.a(strings[26]).stringValue()}")
        }
        // A missing lifetime gives 0; with now at 1000 seconds and lifetime 3600, 4600 is stored
        // under the expiry key.
        val lifetimeSeconds = response.a(strings[9]).intOrDefault(0)
        response.f(strings[0])
        val key = strings[15]
        val now = Instant.now()
        response.a(key, now.epochSecond + lifetimeSeconds)
        return response
    }
}
