/*
 * Forwards each fR event to a CommandRouter as state under a fixed key. The keys are built once,
 * on first use of the companion, by decode. It cuts packed text into parts, passes each part
 * through prepare and then decrypt, and stores the results in order.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class EventForwarder(private val router: CommandRouter) : (fR) -> Unit {
    override fun invoke(event: fR) {
        // Only slot 1 of the two-slot key table is read here.
        router.putState(keys[1], event)
    }

    internal companion object {
        private val keys: Array<String> = Array(2) { "" }.also { table ->
            decode(table, 0, "", 2, 43)
        }

        // Splits a packed segment (each part after the first is prefixed by its length) and decodes every part.
        private fun decode(table: Array<String>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var slot = start
            // Starting at -1 lets the increment at the top of the loop put the first part at index
            // 0, and later increments step past each length character.
            var offset = -1
            var length = firstLength
            while (true) {
                offset++
                table[slot++] = decrypt(key, prepare(data.substring(offset, offset + length)))
                offset += length
                if (offset >= data.length) return slot
                length = data[offset].code
            }
        }

        private fun prepare(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                // Only one-character parts get this extra XOR before decrypt.
                chars[0] = (chars[0].code xor 0x5e).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 66
                    1 -> 127
                    2 -> 83
                    3 -> 72
                    4 -> 44
                    5 -> 8
                    else -> 94
                }
                // The mask cycles with index modulo 7, so position 8 reuses the mask of position
                // 1.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
