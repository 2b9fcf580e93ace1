/*
 * Builds an AuthClient from an AuthTokenRepository. load first fetches a code, then reads the host
 * name and storage through companion accessors on AuthTokenRepository, and combines them with a
 * client id from a decoded string table and the default scopes. The companion builds that table
 * once by walking two encoded tables in turn and XOR-decoding each chunk. strings[1] therefore
 * exists only if that walk produced at least two entries.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

internal class JBAccountLoader(
    private val authRepository: AuthTokenRepository
) {

    suspend fun load(scope: CoroutineScope): AuthClient {
        // The code is fetched before the host name, client id, scopes and storage are read, and
        // all five go straight into the AuthClient constructor.
        val code = authRepository.fetchCode()
        val hostName = AuthTokenRepository.hostNameOf(authRepository)
        val clientId = strings[1]
        val scopes = ScopeDefaults.scopes
        val storage = AuthTokenRepository.storageOf(authRepository)
        return AuthClient(code, hostName, clientId, scopes, storage)
    }

    companion object {
        // Two encoded tables, each decoded with its own seed; every chunk is followed by the length of the next one
        private val strings: Array<String> = run {
            val array = arrayOfNulls<String>(4)
            var i = 0
            var encoded = ""
            var length = ""
                .length
            // Each table's first chunk has a fixed length: 10 for the first table and 16 for the
            // second. After that, the char right after a chunk gives the length of the next one.
            var currentSubstrLength = '\n'.code
            var seed = 60
            var secondTable = false
            var position = -1

            while (true) {
                position++
                val substr = encoded.substring(position, position + currentSubstrLength)

                val decoded = decode(
                    seed,
                    substr.toCharArray().apply {
                        // A chunk of a single char gets an extra XOR with 0x1a before the shared
                        // decode.
                        if (size < 2) {
                            this[0] = (this[0].code xor 0x1a).toChar()
                        }
                    }
                )
                array[i++] = decoded

                position += currentSubstrLength
                // When the position passes the first table's length, the walk switches to the
                // second table with seed 110. Position is reset to -1 because each pass increments
                // it before reading. Once the second table ends, the loop breaks.
                if (position < length) {
                    currentSubstrLength = encoded[position].code
                } else if (!secondTable) {
                    encoded = ""
                    length = ""
                        .length
                    currentSubstrLength = 0x10
                    seed = 110
                    secondTable = true
                    position = -1
                } else {
                    break
                }
            }
            array
        } as Array<String>

        /**
         * Each char is XORed with the seed and with a key picked by index % 7, so the key repeats
         * every seven chars. For example, index 8 gives slot 1 and key 77. The else branch never
         * runs, because index % 7 is always 0 to 6. The result is interned.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            val length = chars.size
            var index = 0
            while (true) {
                if (length <= index) {
                    return String(chars).intern()
                }
                chars[index] = (seed xor when (index % 7) {
                    0 -> 40
                    1 -> 77
                    2 -> 47
                    3 -> 80
                    4 -> 54
                    5 -> 25
                    6 -> 26
                    else ->  seed
                } xor chars[index].code).toChar()
                ++index

            }
        }
    }
}
