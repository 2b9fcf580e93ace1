/*
 * Publishes a success flag and a message to the ApiClient as debug flags, under a name taken from
 * the companion's decoded string table. report unpacks the pair, wraps both parts in FlaggedName
 * and casts that to DebugFlags, which throws ClassCastException if the cast does not hold. The
 * table has three slots filled from length-prefixed chunks decoded with key 21. Only slot 0 is
 * read here, and the first access to it runs the companion's initialization.
 */
package com.jetbrains.toolbox

internal class SelfApiStatusReporter(private val apiClient: ApiClient) {
    suspend fun report(result: Pair<Boolean, String>) {
        val (success, message) = result
        apiClient.setDebugFlags(
            decodedStrings[0],
            FlaggedName(success, message) as DebugFlags
        )
    }

    private companion object {
        // Encoded chunks; each chunk after the first is prefixed by its length
        private val decodedStrings: Array<String> = run {
            val strings = Array(3) { "" }
            var index = 0
            val encoded = ""
            val length = encoded.length
            // The first chunk's length comes from this seed char rather than from the packed
            // string, and every later length is stored inline.
            var chunkLength = '\u0011'.code
            var position = -1
            while (true) {
                position++
                strings[index++] = decodeChars(21, toXorCharArray(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = encoded[position].code
            }
            strings
        }

        /**
         * Decodes a string by XOR-ing each char with the key and a position-dependent mask.
         */
        private fun decodeChars(key: Int, parent: CharArray): String {
            var length = parent.size
            var i = 0
            while (i < length) {
                // Worked value: at i = 0 each char is XORed with 21 xor 0b001010001 = 68.
                val optKey = when (i % 7) {
                    0 -> 0b001010001
                    1 -> 0b000100110
                    2 -> 0b000001011
                    3 -> 0b000000111
                    4 -> 0b001000000
                    5 -> 0b001101000
                    else -> 0b000000110
                }
                parent[i] = (parent[i].code xor (key xor optKey)).toChar()
                i++
            }
            return java.lang.String(parent).intern()
        }

        // Single-char chunks get an extra XOR mask
        private fun toXorCharArray(value: String): CharArray {
            val xorValue = value.toCharArray()
            // A lone char first takes this mask (6) and then the i = 0 value (68), so the net
            // effect is one XOR with 66.
            if (xorValue.size < 2) {
                val hash = 0b000000110 xor xorValue[0].code
                xorValue[0] = hash.toChar()
            }
            return xorValue
        }
    }
}
