/*
 * Receives a command type string and, when it equals the first decoded key, asks the router to
 * reset its state; any other string is ignored. The key table is built once, when the companion
 * object is first used. Building it splits an encoded string into length-prefixed chunks and
 * XOR-decodes each chunk.
 */
package com.jetbrains.toolbox

internal class ActionMatchHandler(private val router: CommandRouter) : (String) -> Unit {
    override fun invoke(commandType: String) {
        handleAction(commandType)
    }

    fun handleAction(commandType: String) {
        // Only keys[0] is compared, by exact string equality, so any difference in case or
        // whitespace does not match.
        if (commandType == keys[0]) {
            CommandRouter.resetState(this.router)
        }
    }

    companion object {
        private val keys: Array<String> = decodeKeys()

        private fun decodeKeys(): Array<String> {
            val arr = Array(2) { "" }
            var index = 0
            val encoded = ""
            val length = encoded.length
            var chunkLen = 7
            var pos = -1
            // Chunks are length-prefixed: pos starts at -1 and the first chunk is 7 chars, read
            // from [0, 7). The char at position 7 then gives the next length as its code, and the
            // pos++ at the loop start skips past that length char.
            while (true) {
                pos++
                arr[index++] = decryptString(67, toXorCharArray(encoded.substring(pos, pos + chunkLen)))
                pos += chunkLen
                if (pos >= length) break
                chunkLen = encoded[pos].code
            }
            return arr
        }

        // Single-character chunks get an extra XOR before decoding.
        private fun toXorCharArray(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x36).toChar()
            }
            return chars
        }

        // XORs every character with the key and a position-dependent mask.
        private fun decryptString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters; for example, index 8 gives 8 % 7 = 1,
                // mask 76, so the char is XORed with 67 xor 76 = 15.
                val mask = when (i % 7) {
                    0 -> 3
                    1 -> 76
                    2 -> 73
                    3 -> 67
                    4 -> 59
                    5 -> 52
                    else -> 54
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled canonical instance, so equal decoded strings share one
            // String object.
            return String(chars).intern()
        }
    }
}
