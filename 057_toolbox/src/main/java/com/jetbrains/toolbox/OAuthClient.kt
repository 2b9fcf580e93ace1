/*
 * Runs an authorization-code login against a configured endpoint. buildAuthorizationUrl sets a
 * fresh state and verifier and returns the URL to open. handleCallback checks the returned query
 * against that state and exchanges the code for tokens, and refresh exchanges an existing token.
 * Both exchanges post form data through fetchToken and postRequest and turn the JSON reply into a
 * TokenPair with an absolute expiry. State and verifier live on the instance between calls, so the
 * URL must be built on the same instance before its callback is handled.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.model.TokenPair
import java.net.URI
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlin.Yy
import org.tinylog.kotlin.Logger

open class OAuthClient(
    val endpoint: String,
    private val clientId: String,
    private val redirectUri: String,
    private val scopes: List<String>,
    private val httpClient: Dialogs
) {

    companion object {
        /**
         * Built once when the companion initialises. Every lookup below uses a fixed index into
         * these 53 slots, so changing the packed data's order shifts what each index means.
         */
        private val strings: Array<String> = decodeStrings()

        // The string table is stored as two blocks of length-prefixed, XOR-masked segments.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(53)
            var count = 0

            // Only the first segment's length comes from the caller. Each later length is the char
            // code found right after the previous segment, so with firstLength 10 it reads chars 0
            // to 9, takes the length from char 10 and resumes at 11. Both blocks append to the
            // shared count.
            fun decodeBlock(packed: String, firstLength: Int, key: Int) {
                var length = firstLength
                var position = 0
                while (true) {
                    decoded[count++] = decode(key, unmask(packed.substring(position, position + length)))
                    position += length
                    if (position >= packed.length) return
                    length = packed[position].code
                    position++
                }
            }

            decodeBlock("", 10, 82)
            decodeBlock("", 5, 42)

            // The cast holds only if both blocks together fill all 53 slots.
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun unmask(segment: String): CharArray {
            val chars = segment.toCharArray()
            // Only one-character segments get this extra flip of their single char.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x71).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions and is combined with the block key, so index
                // 0 of the first block is xored with 82 xor 41, which is 123.
                val mask = when (index % 7) {
                    0 -> 41
                    1 -> 112
                    2 -> 59
                    3 -> 83
                    4 -> 124
                    5 -> 6
                    else -> 113
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Each new flow on this instance overwrites both fields, so only the callback for the most
     * recently built URL can match.
     */
    private var state = ""
    private var codeVerifier: String = ""

    fun buildAuthorizationUrl(): String {
        // State is renewed before the URL is built, so the URL carries the current value and any
        // earlier URL's state stops matching.
        regenerateState()
        val codeChallenge = createCodeChallenge()

        return buildString {
            append(endpoint)
            append(strings[11])
            append(clientId)
            append(strings[29])
            append(redirectUri)
            append(strings[6])
            append(state)
            append(strings[20])
            append(scopes.joinToString(strings[30]))
            append(strings[10])
            append(codeChallenge)
            append(strings[39])

        }
    }

    suspend fun handleCallback(session: HttpDownloader, url: String): TokenPair {
        with(FileUtils.parseQuery(URI(url))) {

            // A missing state yields null and fails this comparison too. The flow aborts before
            // any token request is sent.
            if (this[strings[51]] != state) {
                ErrorLogger.log("${strings[42]}$state${strings[3]}${this[strings[51]]}`")
                throw Yy()
            }

            // Rotating the state here makes a replay of the same callback fail the check above.
            // The token request below sends this new value.
            regenerateState()


            // A present, non-empty error parameter always aborts. One specific value raises
            // ToolboxException2 and any other is logged and raised as Yy.
            this[strings[19]]?.let {
                if (it.isNotEmpty()) {
                    if (it == strings[37]) throw ToolboxException2(strings[38])

                    ErrorLogger.log("${this[strings[16]]}${strings[52]}${this[strings[47]]}")
                    throw Yy()
                }
            }

            return fetchToken(
                session = session, data = mapOf(
                    strings[0] to strings[24],
                    strings[33] to redirectUri,
                    strings[7] to clientId,
                    strings[1] to codeVerifier,
                    strings[13] to (this[strings[17]] ?: error(strings[40])),
                    strings[34] to state
                )
            )
        }
    }

    suspend fun refresh(session: HttpDownloader, token: String) = fetchToken(
        session = session,
        data = mapOf(
            strings[23] to strings[44],
            strings[9] to redirectUri,
            strings[31] to clientId,
            strings[46] to token
        )
    )


    /**
     * A reply with the error key becomes an IllegalStateException. Otherwise expires is set to now
     * plus expiresIn, for example 1000 plus 3600 gives 4600, or just now when expiresIn is null.
     */
    internal suspend fun fetchToken(session: HttpDownloader, data: Map<String, String>): TokenPair {
        return postRequest(session, "$endpoint${strings[2]}", data).let {
            if (it.containsKey(strings[18]))  {
                error("${strings[14]}${it[strings[18]].asText()}")
            } else {
                JsonFormat.json().decodeFromJsonElement(TokenPair.serializer(), it).apply {
                    expires = Instant.now().epochSecond + (expiresIn ?: 0L)
                }
            }
        }
    }


    protected open suspend fun postRequest(
        session: HttpDownloader,
        url: String,
        data: Map<String, String>
    ): JsonObject {
        val reporter = httpClient.createProgressReporter(
            strings[4],
            ProgressMode.INFERIOR
        )
        // The inner catch logs any fetch failure and rethrows it as Yy. The finally closes the
        // reporter on both success and failure.
        val (metadata: FetchMetadata?, bytes: ByteArray?) = try {
            try {
                session.fetchWithQuery(url, null, -1L, reporter, data, null)
            } catch (cause: Throwable) {
                val message = "${strings[41]}${cause.message}"
                Logger.b(message)
                ErrorLogger.log(message)
                throw Yy()
            }
        } finally {
            reporter.close()
        }

        // An ErrorResult fails the call even if bytes came back.
        if (metadata is ErrorResult) error("${strings[28]}${metadata.message}")

        val message = strings[21]
        return try {
            FileUtils.parseJson(bytes, strings[50])
        } catch (error: Throwable) {
            ErrorLogger.log("$message${strings[48]}${error.message}", error)
            throw Yy()
        }
    }

    private fun regenerateState() {
        Logger.a(strings[15])
        state = UUID.randomUUID().toString()
    }

    fun createCodeChallenge(): String {
        val randomBytes = ByteArray(64).also {
            SecureRandom().nextBytes(it)
        }

        // 64 random bytes encode to an unpadded URL-safe verifier of 86 characters.
        codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes)

        // Trimming '=' makes this padded encoder's output the same as an unpadded one.
        return Base64.getUrlEncoder().encodeToString(codeVerifier.toByteArray().computeHash()).trimEnd('=')
    }
}
