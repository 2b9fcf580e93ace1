/*
 * Records a session's name and value on the router as a two-field object under a decoded key. The
 * four-slot key table is decoded once, from two encoded segments in turn, with key 25 and then key
 * 61. The shared index means the second segment's strings follow the first's.
 */
package com.jetbrains.toolbox

internal class DataMapHandler(private val router: CommandRouter) : (SessionInfo) -> Unit {
    override fun invoke(session: SessionInfo) {
        handleDataMap(session)
    }

    fun handleDataMap(session: SessionInfo) {
        // keys[1] names the result, name() goes under keys[0] and value() under keys[3]; keys[2]
        // is not read here.
        CommandRouter.addResultStatic(this.router, keys[1], objectOf(
            keys[0] to session.name(),
            keys[3] to session.value()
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
            var chunkLen = 4
            var pos = -1
            // The first chunk is 4 chars, [0, 4). The char at position 4 then gives the next
            // chunk's length, and the following iteration starts reading just after it.
            while (true) {
                pos++
                arr[index++] = decryptString(25, toXorCharArray(encoded.substring(pos, pos + chunkLen)))
                pos += chunkLen
                if (pos >= length) break
                chunkLen = encoded[pos].code
            }
            // The second segment is parsed the same way, starting with a 2-char chunk. index
            // carries on from where the first loop left it.
            encoded = ""
            length = encoded.length
            chunkLen = 2
            pos = -1
            while (true) {
                pos++
                arr[index++] = decryptString(61, toXorCharArray(encoded.substring(pos, pos + chunkLen)))
                pos += chunkLen
                if (pos >= length) break
                chunkLen = encoded[pos].code
            }
            return arr
        }

        // Single-character chunks get an extra XOR before decoding.
        private fun toXorCharArray(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-char chunks get this extra XOR with 0x7d, on top of the mask applied for
            // index 0.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7d).toChar()
            }
            return chars
        }

        // XORs every character with the key and a position-dependent mask.
        private fun decryptString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 47
                    1 -> 68
                    2 -> 54
                    3 -> 104
                    4 -> 73
                    5 -> 15
                    else -> 125
                }
                // For example, index 2 uses mask 54, and with key 25 the char is XORed with 25 xor
                // 54 = 47.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
