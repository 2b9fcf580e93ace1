/*
 * Runs an authorization-code exchange. toDebugString builds the authorization URL and, as a side
 * effect, creates a fresh state and code verifier, which are held in two fields. handleCallback
 * checks the state echoed in the callback URL, then trades the returned code and that verifier for
 * a token. refreshToken trades a value taken from stored token data for a new token. Both token
 * calls go through requestToken and sendRequest, which send form parameters, parse the body as a
 * JSON tree and stamp an absolute expiry on it.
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

open class PkceAuthFlow(
    val baseUrl: String,
    private val clientId: String,
    private val redirectUri: String,
    private val scopes: List<String>,
    private val httpConfig: AppContext
) {
    /**
     * Set by generateState. A callback is accepted only if it echoes this value, so building a
     * second URL before the first callback arrives makes that first callback fail.
     */
    private var state: String = ""
    /**
     * Replaced on every createCodeChallenge call and sent unhashed in the token request. It must
     * therefore match the challenge placed in the URL that is still outstanding.
     */
    private var codeVerifier: String = ""

    fun toDebugString(): String {
        generateState()
        val codeChallenge = createCodeChallenge()

        return baseUrl +
                strings[2] + clientId +
                strings[7] + redirectUri +
                strings[42] + state +
                strings[24] + scopes.joinToString(" ") +
                strings[30] + codeChallenge +
                strings[28]
    }

    fun handleCallback(downloader: HttpDownloader, callbackUrl: String): fR = with(strings) {
        val queryParams = FileCopier.parseQueryParams(URI(callbackUrl))

        val returnedState = queryParams[this[32]]
        // A missing state parameter gives null, which never equals the stored string, so that case
        // fails here too.
        if (returnedState != state) fail(this[46] + state + this[26] + returnedState + '`')

        // Rotating the state right after the check makes a replay of the same callback URL fail
        // the comparison. The token request below sends this new value, not the returned one.
        generateState()

        val error = queryParams[this[43]]
        // This check runs after the state check, so an error callback carrying a wrong state
        // reports the mismatch first.
        if (!error.isNullOrEmpty()) fail("${queryParams[this[25]]}${this[9]}${queryParams[this[29]]}")

        // Reached only when there is no error parameter and the code parameter is also missing.
        val code = queryParams[this[6]] ?: throw IllegalStateException(this[1])
        return@with requestToken(
            downloader,
            mapOf(
                this[20] to this[41],
                this[22] to redirectUri,
                this[31] to clientId,
                this[23] to codeVerifier,
                this[52] to code,
                this[45] to state
            )
        )
    }

    fun refreshToken(downloader: HttpDownloader, existingTokenData: fR): fR {
        return with(strings) {
            requestToken(
                downloader,
                mapOf(
                    this[19] to this[11],
                    this[48] to clientId,
                    this[12] to JsonHelper.asObject(existingTokenData.a(this[12]))
                )
            )
        }
    }

    /**
     * Declared open so subclasses can replace the transport; both token requests pass through
     * here.
     */
    protected open fun sendRequest(downloader: HttpDownloader, url: String, params: Map<String, String>): fR {
        val disposable = httpConfig.createDisposable(strings[5], FileVisibility.INFERIOR, false)
        val response = try {
            downloader.request(url, null, -1L, disposable, params, null)
        } catch (e: Throwable) {
            val message = strings[34] + e.message
            W7.c(message)
            fail(message)
        } finally {
            // Runs whether the request succeeded or threw, so the disposable never outlives this
            // call.
            disposable.dispose()
        }
        val (status, body) = response

        val source = strings[14]
        return try {
            FileCopier.readTreeFromBytes(body, strings[44])
        } catch (e: Throwable) {
            fail(source + strings[8] + e.message, e)
        }
    }

    private fun generateState() {
        W7.a(strings[40])
        state = UUID.randomUUID().toString()
    }

    fun createCodeChallenge(): String {
        val bytes = ByteArray(64)
        SecureRandom().nextBytes(bytes)

        // 64 random bytes encode to an 86-character verifier with no padding.
        codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        val digest = MessageDigest.getInstance(strings[49])
            .digest(codeVerifier.toByteArray())
        // The digest is URL-safe Base64 with trailing '=' trimmed, which matches the unpadded
        // encoding of the verifier.
        return Base64.getUrlEncoder().encodeToString(digest).trimEnd('=')
    }

    private fun requestToken(downloader: HttpDownloader, params: Map<String, String>): fR {
        return sendRequest(downloader, baseUrl + strings[13] + strings[10], params).apply {
            // A missing value gives 0, so the expiry stored below equals the current time.
            val expiresIn = JsonHelper.getIntOr(a(strings[4]), 0)
            g(strings[51])
            // Stores an absolute expiry in epoch seconds: a current time of 1000 with expiresIn
            // 3600 stores 4600.
            a(strings[17], Instant.now().epochSecond + expiresIn)
        }
    }

    companion object {
        // String table, decoded from the encrypted literals when the class is loaded.
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(55)
            // The first segment fills the table from index 0. The second starts at the count
            // returned by the first, so together they must fill all 55 slots.
            val count = decodeSegment("", 44, 117, table, 0)
            decodeSegment("", 3, 24, table, count)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Each entry is followed by a char holding the length of the next entry.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            // Returns the next free table index. After each entry, the following char is read as
            // the next entry's length and then skipped.
            var count = start
            var pos = 0
            var length = firstLength
            while (true) {
                table[count++] = decode(key, prepareChars(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) return count
                length = data[pos].code
                pos++
            }
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-char entries get this extra xor, applied before the shared per-position
            // decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x29).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 characters, so index 9 uses the same mask as index 2.
                // Each char is xored with key xor mask.
                val mask = when (index % 7) {
                    0 -> 124
                    1 -> 90
                    2 -> 117
                    3 -> 45
                    4 -> 103
                    5 -> 45
                    else -> 41
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded entries share one String instance.
            return String(chars).intern()
        }
    }
}
