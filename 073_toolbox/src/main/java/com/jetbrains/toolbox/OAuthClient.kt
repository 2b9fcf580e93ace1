/*
 * Runs an authorization-code exchange with a PKCE-style verifier. Reading authorizationUrl creates
 * a fresh state and code verifier; handleRedirect checks the returned state and trades the code
 * plus verifier for tokens; authorize trades a temporary token instead. Both exchanges go through
 * postFormToken, which posts via postForm and decodes a TokenResponse with an absolute expiry. The
 * shared state and codeVerifier fields mean authorizationUrl must be read before handleRedirect,
 * and each read replaces the earlier values.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.serialization.TokenResponse
import org.tinylog.b.VX
import java.net.URI
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID

/**
 * OAuth helper handling the PKCE authorization code flow and token retrieval.
 */
open class OAuthClient(
    val clientId: String,
    private val redirectUri: String,
    private val clientSecret: String,
    private val scopes: List<String>,
    private val client: ProgressTaskManager
) {

    /**
     * Compared in handleRedirect; stays empty until authorizationUrl is first read.
     */
    private var state: String = ""
    /**
     * Written only by generateCodeChallenge, so the redirect exchange sends the verifier from the
     * latest URL read.
     */
    private var codeVerifier: String = ""

    // === Authorization URL ===
    val authorizationUrl: String
        get() {
            // Each getter call replaces state and codeVerifier, so a URL built earlier no longer
            // matches these fields.
            generateState()
            val codeChallenge = generateCodeChallenge()
            // Joins client id, redirect URI, client secret, state, the scopes and the challenge,
            // each followed by a fixed table entry.
            return buildString {
                append(clientId)
                append(strings[23])
                append(redirectUri)
                append(strings[48])
                append(clientSecret)
                append(strings[29])
                append(state)
                append(strings[6])
                append(scopes.joinToString(strings[15]))
                append(strings[1])
                append(codeChallenge)
                append(strings[38])
            }
        }

    // === Handle redirect from OAuth ===
    suspend fun handleRedirect(session: HttpDownloader, redirectedUri: String): TokenResponse {
        val queryParams = FileUtils.parseQuery(URI(redirectedUri))

        val state1 = queryParams[strings[24]]
        // A missing state parameter is null and therefore also counts as a mismatch.
        if (state1 != this.state) {
            ErrorReporter.report("${strings[12]}$state${strings[7]}$state1`")
        }

        // Replaces the state after the comparison, so a repeated redirect fails the check; the
        // token request below carries this new value.
        generateState()

        val errorCode = queryParams[strings[32]]
        // An absent or empty error parameter means success; one specific code throws
        // MessageException2, and any other is reported with two more query values.
        if (!errorCode.isNullOrEmpty()) {
            if (errorCode != strings[22]) {
                val message = "${queryParams[strings[0]]}${strings[41]}${queryParams[strings[18]]}"
                ErrorReporter.report(message)
            } else {
                throw MessageException2(strings[51])
            }
        }

        val code = queryParams[strings[34]] ?: error(strings[42])

        return postFormToken(
            session,
            mapOf(
                strings[27] to strings[30],
                strings[43] to clientSecret,
                strings[4] to redirectUri,
                strings[13] to codeVerifier,
                strings[52] to code,
                strings[25] to state,
            )
        )
    }

    // === Authorize flow ===
    suspend fun authorize(session: HttpDownloader, tempToken: String): TokenResponse {
        return postFormToken(
            session,
            mapOf(
                strings[3] to strings[31],
                strings[14] to clientSecret,
                strings[33] to redirectUri,
                strings[26] to tempToken
            )
        )
    }

    protected open suspend fun postForm(session: HttpDownloader, url: String, data: Map<String, String>): JsonObject {
        // The finally block finishes the progress task whether the fetch returns or throws.
        val taskMarker = client.startTask(strings[40], ProgressMode.INFERIOR)
        val (status, body) = try {
            session.fetchWithQuery(url = url, outputFile = null, bytes = -1, taskMarker = taskMarker, parameters = data, authToken = null)
        } catch (e: Throwable) {
            val message = "${strings[49]}${e.message}"
            VX.c(message)
            ErrorReporter.report(message)
        } finally {
            taskMarker.finish()
        }

        // A transport failure becomes an IllegalStateException carrying its reason.
        if (status is FetchFailure) {
            error("${strings[45]}${status.reason}")
        }
        try {
            return FileUtils.parseJsonObject(body, strings[44])
        } catch (e: Throwable) {
            ErrorReporter.report("${strings[20]}${strings[47]}${e.message}", e)
        }
    }

    // === Unified Token Request ===
    private suspend fun postFormToken(
        session: HttpDownloader,
        data: Map<String, String>
    ): TokenResponse {
        val jsonObject = postForm(
            session,
            "$clientId${strings[37]}",
            data
        )
        // A response holding this key raises an exception with that key's value instead of being
        // decoded.
        if (jsonObject.containsKey(strings[39])) {
            error("${strings[46]}${jsonObject[strings[39]].stringOrDefault()}")
        }
        val lenientJson = getLenientJson()
        val tokenResponse = lenientJson.decodeFromJsonElement(TokenResponse.serializer(), jsonObject)
        val expiryInstant = Instant.now().epochSecond

        // Issued at epoch second 1000 with expiresIn 3600, expiresAt is 4600; a null expiresIn
        // makes it equal to now.
        tokenResponse.expiresAt = expiryInstant + (tokenResponse.expiresIn ?: 0L)

        return tokenResponse
    }

    // === Helpers ===
    private fun generateState() {
        VX.a(strings[11])
        state = UUID.randomUUID().toString()
    }

    fun generateCodeChallenge(): String {
        // 64 random bytes give an 86-character unpadded URL-safe Base64 verifier.
        val randomBytes = ByteArray(64)
        SecureRandom().nextBytes(randomBytes)
        codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes)
        // The challenge is the digest of the verifier's UTF-8 bytes, Base64url-encoded with
        // trailing '=' removed.
        return codeVerifier.toByteArray(Charsets.UTF_8)
            .let { FileUtils.digestBytes(it) }
            .let { Base64.getUrlEncoder().encodeToString(it) }
            .trimEnd('=')
    }

    companion object {
        // String constants, decoded once when the class is initialized
        private val strings: Array<String> = decodeStrings()

        /**
         * Fills 53 slots from two data blocks, each with its own key; inside a block the character
         * after each chunk gives the next chunk's length.
         */
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(53)
            var count = 0
            var data = ""
            var chunkLength = 0x11
            var key = 59
            var pos = -1
            var secondBlock = false
            while (true) {
                pos++
                table[count++] = decode(key, unmask(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < data.length) {
                    chunkLength = data[pos].code
                    continue
                }
                // After the first block, the loop restarts once on the second block with key 103.
                if (secondBlock) {
                    break
                }
                data = ""
                chunkLength = '='.code
                key = 103
                pos = -1
                secondBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only a one-character chunk is XORed with 0x5a; longer chunks pass through
                // unchanged.
                chars[0] = (chars[0].code xor 0x5a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 characters and is XORed with the block key before being
                // applied.
                val mask = when (index % 7) {
                    0 -> 59
                    1 -> 32
                    2 -> 60
                    3 -> 72
                    4 -> 11
                    5 -> 72
                    else -> 90
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
