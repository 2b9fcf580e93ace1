/*
 * Forwards a ValuePair to a CommandRouter as one state entry that holds both values under separate
 * keys. The four keys are decoded once, on first use, from two packed segments with different XOR
 * keys. decode fills slots in order and returns where the next segment should begin.
 */
package com.jetbrains.toolbox

class ValuePairForwarder(private val router: CommandRouter) : (ValuePair) -> Unit {
    override fun invoke(values: ValuePair) {
        router.putState(keys[2], objectOf(keys[3] to values.first, keys[0] to values.second))
    }

    internal companion object {
        private val keys: Array<String> = Array(4) { "" }.also { table ->
            val next = decode(table, 0, "", 4, 51)
            decode(table, next, "", 27, 118)
        }

        // Splits a packed segment (each part after the first is prefixed by its length) and decodes every part.
        private fun decode(table: Array<String>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var slot = start
            var offset = -1
            var length = firstLength
            // With firstLength 2, the data "ab" + char(3) + "xyz" yields "ab" from offsets 0 to 2,
            // then reads length 3 at offset 2, then yields "xyz" from offsets 3 to 6 and stops.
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
                // A one-character part is XORed with 0x68 here, then XORed again in decrypt.
                chars[0] = (chars[0].code xor 0x68).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 42
                    1 -> 84
                    2 -> 53
                    3 -> 123
                    4 -> 54
                    5 -> 35
                    else -> 104
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded keys share one String instance.
            return String(chars).intern()
        }
    }
}
