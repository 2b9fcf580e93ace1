/*
 * On a ReleaseInfo2 event, records an empty result object on the router under the first decoded
 * key, then refreshes the app state. The info argument is not read. The three-slot key table is
 * decoded once, from length-prefixed chunks of an encoded string.
 */
package com.jetbrains.toolbox

internal class ResetHandler(private val router: CommandRouter) : (ReleaseInfo2) -> Unit {
    override fun invoke(info: ReleaseInfo2) {
        handleReset(info)
    }

    fun handleReset(info: ReleaseInfo2) {
        // objectOf is called with no pairs, so the recorded result carries no fields.
        val resultMap = objectOf()
        CommandRouter.addResultStatic(this.router, keys[0], resultMap)
        // Refresh runs only after the result has been added, so it sees that result already in
        // place.
        CommandRouter.getAppState(this.router).refresh()
    }

    companion object {
        private val keys: Array<String> = decodeKeys()

        private fun decodeKeys(): Array<String> {
            val keyArray = Array(3) { "" }
            var index = 0
            val encoded = ""
            val length = encoded.length
            // The first key is 18 chars, [0, 18). Later lengths come from the char that follows
            // each chunk.
            var keyLen = 18
            var pos = -1
            while (true) {
                pos++
                keyArray[index++] = decryptString(100, toXorCharArray(encoded.substring(pos, pos + keyLen)))
                pos += keyLen
                if (pos >= length) break
                keyLen = encoded[pos].code
            }
            return keyArray
        }

        // Single-character chunks get an extra XOR before decoding.
        private fun toXorCharArray(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only a one-char chunk is XORed with 0x6c here, on top of the index-0 mask.
                chars[0] = (chars[0].code xor 0x6c).toChar()
            }
            return chars
        }

        // XORs every character with the key and a position-dependent mask.
        private fun decryptString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 78
                    1 -> 42
                    2 -> 9
                    3 -> 23
                    4 -> 95
                    5 -> 12
                    else -> 108
                }
                // For example, index 4 uses mask 95, and with key 100 the char is XORed with 100
                // xor 95 = 59.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
