/*
 * Builds an authorization URL, handles the redirect that comes back, and exchanges the returned
 * code or a refresh token for AccountLinks. buildAuthorizationUrl stores a random state and a code
 * verifier in fields, so handleRedirect must run after it on the same instance. handleRedirect
 * checks the returned state, pulls out the code and passes form fields to fetchToken, and
 * refreshToken uses fetchToken the same way. fetchToken posts through postForm, decodes the JSON
 * and turns the relative expiry into an absolute epoch second. All literal text comes from the
 * STRINGS table, which is unpacked once per class load.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AccountLinks
import java.net.URI
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

open class OAuthClient internal constructor(
    internal val authUrl: String,
    private val clientId: String,
    private val redirectUri: String,
    private val scopes: List<String>,
    internal val httpClient: Notifier
) {
    /**
     * These fields keep only the latest flow's values, since each URL build overwrites both.
     */
    private var state = ""
    private var codeVerifier = ""

    fun buildAuthorizationUrl(): String {
        generateState()
        val codeChallenge = generateCodeChallenge()

        val auth = StringBuilder()
        auth.append(authUrl)
            .append(STRINGS[51]).append(clientId)
            .append(STRINGS[44]).append(redirectUri)
            .append(STRINGS[40]).append(state)
            .append(STRINGS[16]).append(scopes.joinToString(STRINGS[52]))
            .append(STRINGS[11]).append(codeChallenge)
            .append(STRINGS[5])

        return auth.toString()
    }

    suspend fun handleRedirect(session: HttpFetcher, url: String): AccountLinks {
        val uri = URI(url)
        val params = parseQuery(uri)
        val receivedState = params[STRINGS[49]]

        // A mismatch goes to Throw with both values in the message, and so does a missing
        // parameter, which arrives as null.
        if (receivedState != state) {
            Throw("${STRINGS[34]}$state${STRINGS[36]}$receivedState`")
        }

        // The state is replaced once it has matched, so a later redirect carrying the same value
        // no longer matches.
        generateState()

        val error = params[STRINGS[14]]
        // One specific error value maps to MessageException, and any other non-empty error is
        // reported with two further query parameters.
        if (!error.isNullOrEmpty()) {
            if (error == STRINGS[24]) {
                throw MessageException(STRINGS[39])
            }
            Throw("${params[STRINGS[1]]}${STRINGS[12]}${params[STRINGS[2]]}")
        }

        val code = params[STRINGS[32]] ?: throw IllegalStateException(STRINGS[42])

        val tokenParams = mapOf(
            STRINGS[43] to STRINGS[23],
            STRINGS[47] to redirectUri,
            STRINGS[48] to clientId,
            STRINGS[19] to codeVerifier,
            STRINGS[33] to code,
            STRINGS[0] to state
        )

        return fetchToken(session, tokenParams)
    }

    suspend fun refreshToken(session: HttpFetcher, refreshToken: String): AccountLinks {
        val tokenParams = mapOf(
            STRINGS[21] to STRINGS[10],
            STRINGS[3] to redirectUri,
            STRINGS[18] to clientId,
            STRINGS[26] to refreshToken
        )

        return fetchToken(session, tokenParams)
    }

    private suspend fun fetchToken(session: HttpFetcher, data: Map<String, String>): AccountLinks {
        val tokenUrl = "$authUrl${STRINGS[17]}"
        val tokenJson = postForm(session, tokenUrl, data)

        if (tokenJson.containsKey(STRINGS[45])) {
            val errorDesc = tokenJson[STRINGS[14]].formatJson()
            throw IllegalStateException("${STRINGS[4]}$errorDesc")
        }

        val cur = json().decodeFromJsonElement(AccountLinks.serializer(), tokenJson)
        val now = Instant.now().epochSecond
        // A missing expiry counts as zero, so the token is stamped as expiring now; for example,
        // 3600 received at now=1000 gives 4600.
        val expiresInSeconds = cur.expiresAt ?: 0L
        cur.expiresAt = now + expiresInSeconds
        return cur
    }

    protected open suspend fun postForm(session: HttpFetcher, url: String, data: Map<String, String>): JsonObject {
        // The progress handle is completed in finally, so it ends whether the fetch succeeds or
        // throws.
        val progress = httpClient.notify(STRINGS[37], ProgressMode.INFERIOR)
        // fetchWithQuery yields a pair, and a DownloadError in the first slot becomes an
        // IllegalStateException before any parsing.
        val (error, rawJson) = try {
            session.fetchWithQuery(
                userUrl = url,
                username = null,
                minJsonStartIdx = -1,
                reporter = progress,
                data = data,
                headers = null
            )
        } catch (error: Throwable) {
            val message = "${STRINGS[31]}${error.message}"
            Logger.b(message)
            Throw(message)
        } finally {
            progress.complete()
        }

        if (error is DownloadError) {
            throw IllegalStateException("${STRINGS[6]}${error.message}")
        }

        // A parse failure is passed to Throw with the original exception kept as its cause.
        return try {
            parseJson(rawJson, STRINGS[38])
        } catch (e: Throwable) {
            Throw("${STRINGS[8]}${STRINGS[35]}${e.message}", e)
        }
    }

    private fun generateState() {
        Logger.a(STRINGS[28])
        state = UUID.randomUUID().toString()
    }

    /**
     * This also overwrites codeVerifier, which handleRedirect later sends, so calling it again on
     * its own breaks the match with the challenge in a URL already issued.
     */
    fun generateCodeChallenge(): String {
        val randomBytes = ByteArray(64)
        SecureRandom().nextBytes(randomBytes)
        // Sixty-four random bytes encode to 86 URL-safe characters without padding.
        codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes)

        val sha256 = hashBytes(codeVerifier.toByteArray())
        val base64Hash = Base64.getUrlEncoder().encodeToString(sha256)
        // Trimming '=' gives the same unpadded form that the verifier's encoder produces.
        return base64Hash.trimEnd('=')
    }

    companion object {
        // String table, unpacked once when the class is loaded.
        private val STRINGS: Array<String> = unpackStrings()

        /**
         * Two runs fill one 53-slot table, and the second starts at the slot count returned by the
         * first.
         */
        private fun unpackStrings(): Array<String> {
            val table = arrayOfNulls<String>(53)
            val count = unpack(table, 0, "", 5, 102)
            unpack(table, count, "", 23, 49)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Each chunk is prefixed by its length, except the first one whose length is given.
        private fun unpack(table: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
            // For example, with firstLength 5, characters 0 to 4 form the first chunk, the code of
            // character 5 gives the next chunk's length, and that chunk starts at 6, until the
            // string is used up.
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                table[count++] = decodeChunk(key, prepareChunk(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) return count
                length = packed[pos].code
                pos++
            }
        }

        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // A single-character chunk gets an extra XOR with 0x60 before the shared decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x60).toChar()
            }
            return chars
        }

        // XOR with the key combined with a mask that repeats every seven characters.
        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask depends only on index modulo 7, so index 9 uses the same mask as index
                // 2.
                val mask = when (index % 7) {
                    0 -> 39
                    1 -> 56
                    2 -> 12
                    3 -> 107
                    4 -> 92
                    5 -> 32
                    else -> 96
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance of each decoded string.
            return String(chars).intern()
        }
    }
}
