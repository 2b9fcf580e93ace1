/*
 * Runs an OAuth authorization-code flow with PKCE against baseUrl: it builds the authorization
 * URL, checks the redirect callback, and exchanges either the returned code or a stored refresh
 * value for a token document. The state and code verifier are mutable fields shared by these
 * steps, so buildAuthorizationUrl must run on the same instance before handleCallback. Both token
 * paths go through requestToken, which posts the form through postRequest and adds an absolute
 * expiry in epoch seconds. Request text comes from a companion table that is filled once when the
 * class loads.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.tinylog.Za.ZVk

open class OAuthClient(private val baseUrl: String, private val clientId: String, private val redirectUri: String,
                       private val scopes: List<String>, private val clientFactory: Environment) {

    /**
     * Set by regenerateState. handleCallback requires the callback's value to equal this exactly,
     * so a callback with no such parameter (null) never matches it.
     */
    private var state: String = ""
    /**
     * Written by codeChallenge and sent in the code exchange. Building another URL before the
     * callback replaces it, so the exchange would not match the earlier URL's challenge.
     */
    private var codeVerifier: String = ""

    fun getBaseUrl(): String  = baseUrl

    /**
     * Each call makes a fresh state and verifier, so a URL built earlier is no longer accepted.
     * The scopes are joined with single spaces.
     */
    fun buildAuthorizationUrl(): String {
        regenerateState()
        val challenge = codeChallenge()

        return baseUrl + STRINGS[52] +
                clientId +
                STRINGS[12] + redirectUri +
                STRINGS[43] + state +
                STRINGS[23] + scopes.joinToString(" ") +
                STRINGS[13] + challenge +
                STRINGS[50]
    }

    fun handleCallback(httpClient: HttpClient, callbackUrl: String): Zga {
        val code = FileUtils.getQueryParams(URI(callbackUrl))
        val receivedState = code[STRINGS[16]]
        if (receivedState != state) {
            throw throwAll(
                STRINGS[49] + state + STRINGS[47] + receivedState + '`'
            )
        }
        // The state is replaced right after a successful match, so the same callback URL cannot be
        // accepted a second time.
        regenerateState()
        // A non-empty value under this key fails the callback before any code is read, and two
        // other parameters form the message.
        if (!code[STRINGS[10]].isNullOrEmpty()) {
            throw throwAll(code[STRINGS[33]] + STRINGS[22] + code[STRINGS[7]])
        }
        val authCode = code[STRINGS[21]]
        if (authCode != null) {
            val formBody = mapOf(
                STRINGS[24] to STRINGS[3],
                STRINGS[19] to redirectUri,
                STRINGS[2] to clientId,
                STRINGS[54] to codeVerifier,
                STRINGS[31] to authCode,
                STRINGS[20] to state
            )
            return requestToken(httpClient, formBody)
        }
        // Reached when the callback has neither a failure value nor a code.
        throw IllegalStateException(STRINGS[48])
    }

    fun refreshToken(httpClient: HttpClient, token: Zga): Zga {
        val formBody = mapOf(
            STRINGS[30] to STRINGS[40],
            STRINGS[5] to clientId,
            STRINGS[28] to token.Zc(STRINGS[28]).getStringOrDefault()
        )
        return requestToken(httpClient, formBody)
    }

    /**
     * This method is open so the transport can be replaced. A status object is created for each
     * call, and notifyChanged runs in finally whether or not the post throws. Transport errors are
     * logged and rethrown, and decode errors are wrapped with their cause.
     */
    protected open fun postRequest(httpClient: HttpClient, url: String, formBody: Map<String, String>): Zga {
        val stateCloseable = clientFactory.create(STRINGS[11], DownloadStatus.INFERIOR)
        val (statusCode, bodyBytes) = try {
            httpClient.post(url, null, -1, stateCloseable, formBody, null)
        } catch (e: Throwable) {
            val errorMsg = STRINGS[38] + e.message
            ZVk.Zb(errorMsg)
            throw throwAll(errorMsg)
        } finally {
            stateCloseable.notifyChanged()
        }
        val msg = STRINGS[42]
        try {
            return FileUtils.decodeBytes(bodyBytes, STRINGS[17])
        } catch (e: Throwable) {
            throw throwAll(msg + STRINGS[8] + e.message, e)
        }
    }

    private fun regenerateState() {
        ZVk.Za(STRINGS[25])
        state = UUID.randomUUID().toString()
    }

    // Creates a new PKCE code verifier and returns its hashed challenge.
    fun codeChallenge(): String {
        // 64 random bytes encode to an 86-character unpadded base64url verifier.
        val bytes = ByteArray(64)
        SecureRandom().nextBytes(bytes)
        codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        val md = MessageDigest.getInstance(STRINGS[34])
        val hashedBytes = md.digest(codeVerifier.toByteArray())
        val encoded = Base64.getUrlEncoder().encodeToString(hashedBytes)
        // Trimming '=' from the padded encoding gives the same result as an unpadded encoder.
        return encoded.trimEnd('=')
    }

    private fun requestToken(httpClient: HttpClient, formBody: Map<String, String>): Zga {
        val doc = postRequest(httpClient, baseUrl + STRINGS[14] + STRINGS[26], formBody)
        // The expiry is the current time plus expiresIn. For example, 1000 + 3600 stores 4600.
        // With the default of 0, the stored expiry is simply the current time.
        val expiresIn = doc.Zc(STRINGS[18]).getIntOrDefault(0)
        doc.Za(STRINGS[41])
        doc.Za(STRINGS[32], Instant.now().epochSecond + expiresIn)
        return doc
    }

    companion object {
        private val STRINGS = Array(55) { "" }

        init {
            // The first call fills the table from index 0 and returns the next free index, where
            // the second call continues.
            val next = decodeSegment("", 28, 48, 0)
            decodeSegment("", 7, 4, next)
        }

        // Each segment holds encrypted entries; every entry after the first is preceded by a length character.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, start: Int): Int {
            var index = start
            var length = firstLength
            var pos = 0
            while (true) {
                STRINGS[index++] = decode(key, prepare(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) {
                    return index
                }
                // After the first entry, each entry's length is the code of the single character
                // before it. When pos reaches the end of the data, the loop returns the next
                // unused index.
                length = data[pos].code
                pos++
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-character entry is XORed with 0xd here, before the positional pass in
                // decode.
                chars[0] = (chars[0].code xor 0xd).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with the character's position. For example, i=8 gives 8%7=1, so
                // mask 87 is used, and each character is XORed with key xor mask.
                val mask = when (i % 7) {
                    0 -> 84
                    1 -> 87
                    2 -> 73
                    3 -> 88
                    4 -> 17
                    5 -> 120
                    else -> 13
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
