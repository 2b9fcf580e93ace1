/*
 * Builds an OAuthClient from the injected ApiService, one entry of the companion's string table
 * and the shared AccountConstants scopes. Each invoke call fetches a new raw token, and the table
 * is filled once, when the class is initialized.
 */
package com.jetbrains.toolbox

class AccountInfoLoader(private val apiService: ApiService) {
    suspend operator fun invoke(): OAuthClient {
        // Arguments are evaluated left to right, so the token fetch completes before the endpoint
        // and HTTP client are read. Nothing is cached here, so every call builds a new client.
        return OAuthClient(apiService.fetchRawToken(),apiService.getEndpoint(),strings[1], AccountConstants.scopes, apiService.getHttpClient())
    }

    private companion object {
        // XOR-obfuscated string table, stored in two segments with different keys
        @JvmStatic
        private val strings = run {
            val decryptedStrings = Array(4) { "" }
            var count = 0
            var s = ""
            var s2 = "".length
            var index = -1
            var sep = '\n'
            var i = 126
            var secondPart = false
            // Two segments are decoded into one array. After the first is used up, the state
            // resets with a new key and separator, and the loop ends after the second, so both
            // segments together must yield no more than four entries.
            while (true) {
                index += 1
                val same = s.substring(index, index + sep.code).toCharArray()
                if (same.size < 2) {
                    same[0] = (same[0].code xor 9).toChar()
                }
                for (charPos in same.indices) {
                    val c = same[charPos]
                    val step = when (charPos % 7) {
                        0 -> 44
                        1 -> 14
                        2 -> 53
                        3 -> 106
                        4 -> 54
                        5 -> 101
                        else -> 9
                    }
                    same[charPos] = (c.code xor (i xor step)).toChar()
                }
                val decrypted = String(same).intern()
                decryptedStrings[count++] = decrypted
                index += sep.code
                if (index < s2) {
                    sep = s[index]
                    continue
                }
                if (secondPart) break
                s = ""
                s2 = "".length
                sep = '\u0010'
                index = -1
                i = 85
                secondPart = true
            }
            decryptedStrings
        }
    }
}
