/*
 * Turns a (Boolean, String) pair into a two-field object and records it on the router under a
 * decoded key name. The four-slot key table is decoded once, from two encoded segments in turn,
 * with key 14 and then key 123. handleBooleanPair reads keys 1, 2 and 3.
 */
package com.jetbrains.toolbox

internal class BooleanStringHandler(private val router: CommandRouter) : (Pair<Boolean, String>) -> Unit {
    override fun invoke(pair: Pair<Boolean, String>) {
        handleBooleanPair(pair)
    }

    fun handleBooleanPair(pair: Pair<Boolean, String>) {
        val first = pair.first
        val second = pair.second
        // keys[2] names the result, the boolean goes under keys[3] and the string under keys[1];
        // keys[0] is not read here.
        CommandRouter.addResultStatic(this.router, keys[2], objectOf(
            keys[3] to first,
            keys[1] to second
        ))
    }

    companion object {
        private val keys: Array<String> = decodeKeys()

        // Keys come from two encoded segments, each decoded with its own key.
        private fun decodeKeys(): Array<String> {
            val arr = Array(4) { "" }
            var index = 0
            var encoded = ""
            var length = encoded.length
            var chunkLen = 36
            var pos = -1
            // Each iteration decodes one chunk. After it, the char at the next position supplies
            // the following chunk's length as its code, and the loop stops once pos reaches the
            // segment's end.
            while (true) {
                pos++
                arr[index++] = decryptString(14, toXorCharArray(encoded.substring(pos, pos + chunkLen)))
                pos += chunkLen
                if (pos >= length) break
                chunkLen = encoded[pos].code
            }
            // index is not reset, so strings from this segment fill the slots after the first
            // segment's. Together both segments must yield at most four chunks, or the assignment
            // runs past the array.
            encoded = ""
            length = encoded.length
            chunkLen = 17
            pos = -1
            while (true) {
                pos++
                arr[index++] = decryptString(123, toXorCharArray(encoded.substring(pos, pos + chunkLen)))
                pos += chunkLen
                if (pos >= length) break
                chunkLen = encoded[pos].code
            }
            return arr
        }

        // Single-character chunks get an extra XOR before decoding.
        private fun toXorCharArray(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-char chunk is changed here, XORed with 0x24. decryptString then XORs it
            // again with key xor mask for index 0.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x24).toChar()
            }
            return chars
        }

        // XORs every character with the key and a position-dependent mask.
        private fun decryptString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 85
                    1 -> 52
                    2 -> 69
                    3 -> 74
                    4 -> 65
                    5 -> 33
                    else -> 36
                }
                // For example, index 3 uses mask 74, and with key 14 the char is XORed with 14 xor
                // 74 = 68.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
