/*
 * Runs an OAuth authorization code login with PKCE: buildAuthorizationUrl creates a fresh state
 * and code verifier, and completeAuthorization later checks the callback against that state and
 * sends the verifier with the code. Both values live in mutable fields, so the URL must be built
 * before the callback is handled, and a new URL replaces them. Token requests go through
 * fetchToken and requestJson, which record a progress task and turn the JSON reply into a
 * TokenResponse. Every literal fragment comes from the strings table, filled once when the
 * companion object loads.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.model.TokenResponse
import java.net.URI
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlin.text.Bf
import org.tinylog.kotlin.Logger

/** OAuth authorization code flow with PKCE. */
open class OAuthPkceClient(
    val clientId: String,
    private val redirectUri: String,
    private val tenant: String,
    private val scopes: List<String>,
    private val httpClient: TaskManager,
) {
    /**
     * Empty until buildAuthorizationUrl runs; compared with the state returned by the callback.
     */
    private var state = ""
    /**
     * Set as a side effect of generateCodeChallenge and sent later in the token request.
     */
    private var codeVerifier = ""

    /** Builds the authorization URL with a fresh state and code challenge. */
    fun buildAuthorizationUrl(): String {
        generateState()
        val codeChallenge = generateCodeChallenge()
        // clientId is the base of the URL; redirect URI, tenant, state, space-joined scopes and
        // challenge follow in fixed order between table fragments.
        return buildString {
            append(clientId)
            append(strings[41])
            append(redirectUri)
            append(strings[33])
            append(tenant)
            append(strings[17])
            append(state)
            append(strings[2])
            append(scopes.joinToString(strings[8]))
            append(strings[28])
            append(codeChallenge)
            append(strings[26])
        }
    }

    /** Validates the callback URI, exchanges the authorization code, and returns tokens. */
    suspend fun completeAuthorization(session: HttpDownloader, callbackUri: String): TokenResponse {
        val query = FileUtils.parseQueryParams(URI(callbackUri))

        val returnedState = query[strings[20]]
        // A missing state also fails here, because null never equals a String.
        if (returnedState != state) {
            ErrorLog.failWith(strings[37] + state + strings[27] + returnedState + '`')
        }
        // Renewed right after the check, so replaying the same callback fails; the state sent at
        // the end is this new value.
        generateState()

        val error = query[strings[31]]
        if (!error.isNullOrEmpty()) {
            // One error value raises ToolboxException2; any other fails with a message built from
            // two further query parameters.
            if (error == strings[52]) {
                throw ToolboxException2(strings[7])
            }
            ErrorLog.failWith(query[strings[21]] + strings[50] + query[strings[30]])
        }

        val code = query[strings[29]]
            ?: throw IllegalStateException(strings[36])

        return fetchToken(session, mapOf(
            strings[51] to strings[14],
            strings[24] to tenant,
            strings[34] to redirectUri,
            strings[39] to codeVerifier,
            strings[15] to code,
            strings[35] to state,
        ))
    }

    /** Requests a token for the given code. */
    suspend fun exchangeCode(session: HttpDownloader, code: String): TokenResponse {
        // Sends neither the verifier nor the state, so it does not depend on a prior
        // buildAuthorizationUrl call.
        return fetchToken(session, mapOf(
            strings[44] to strings[1],
            strings[45] to tenant,
            strings[5] to redirectUri,
            strings[40] to code,
        ))
    }

    /** Sends the parameters to the given URL and parses the response body as JSON. */
    protected open suspend fun requestJson(session: HttpDownloader, url: String, params: Map<String, String>): JsonObject {
        // Completed in the finally block, so the task ends whether the fetch returns or throws.
        val controller = httpClient.addTask(strings[12], ProgressMode.INFERIOR)

        val (result, data) = try {
            session.fetchWithQuery(url, null, -1L, controller, params, null)
        } catch (e: Throwable) {
            val message = strings[6] + e.message
            Logger.b(message)
            ErrorLog.failWith(message)
        } finally {
            controller.complete()
        }

        // An ActionItem result aborts the request, and its title is put in the exception message.
        if (result is ActionItem) {
            throw IllegalStateException(strings[32] + result.title)
        }

        return try {
            FileUtils.parseJson(data, strings[19])
        } catch (e: Throwable) {
            // The parse error is passed as the cause.
            ErrorLog.failWith(strings[49] + strings[25] + e.message, e)
        }
    }

    private fun generateState() {
        Logger.a(strings[0])
        state = UUID.randomUUID().toString()
    }

    fun generateCodeChallenge(): String {
        // 64 random bytes give an 86-character verifier once encoded without padding.
        val bytes = ByteArray(0x40)
        SecureRandom().nextBytes(bytes)
        codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        val digest = FileUtils.digestBytes(codeVerifier.toByteArray(Bf.a))
        // Trimming '=' from the padded encoding gives the same text as an unpadded encoder.
        return Base64.getUrlEncoder().encodeToString(digest).trim('=')
    }

    internal suspend fun fetchToken(session: HttpDownloader, params: Map<String, String>): TokenResponse {
        val url = clientId + strings[18]

        val json = requestJson(session, url, params)
        // A reply holding this key is treated as a failure, even if it also contains token fields.
        if (json.containsKey(strings[3])) {
            throw IllegalStateException(strings[38] + JsonUtils.getStringOr(json[strings[3]]))
        }

        val token = JsonUtils.json.decodeFromJsonElement(TokenResponse.serializer(), json)
        // Absolute expiry in epoch seconds; for example, now 1000 and expiresIn 3600 give 4600,
        // and a missing expiresIn gives now.
        token.expiresAt = Instant.now().epochSecond + (token.expiresIn ?: 0L)
        return token
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Unpacks the string table: two packed blocks of length-prefixed chunks, each with its own key.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(53)
            var count = 0
            var packed = ""
            var length = packed.length
            // First chunk length of the first block; every later length is read from the char that
            // follows the chunk before it.
            var chunkLength = 15
            var pos = -1
            var key = 2
            var secondBlock = false
            while (true) {
                // pos starts one before the chunk, so this increment also skips the length char
                // read at the end of the previous pass.
                pos++
                val decoded = decrypt(key, toChars(packed.substring(pos, pos + chunkLength)))
                result[count++] = decoded
                pos += chunkLength
                if (pos < length) {
                    chunkLength = packed[pos].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                packed = ""
                length = packed.length
                chunkLength = 10
                pos = -1
                key = 21
                secondBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // A chunk of one char gets an extra XOR with 0x43 before decrypt.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions; index 8 gives 8 % 7 = 1, mask 36, so that
                // char is XORed with key xor 36.
                val mask = when (index % 7) {
                    0 -> 68
                    1 -> 36
                    2 -> 110
                    3 -> 11
                    4 -> 102
                    5 -> 120
                    else -> 67
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning returns the shared pooled String for equal text.
            return String(chars).intern()
        }
    }
}
