/*
 * Writes a key and a possibly null value into a Zga document under two field names from a private
 * string table, which the companion unpacks once from a packed literal.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

class PairWriter(private val key: String, private val value: String?) : (Zga) -> Unit {
    override fun invoke(document: Zga) {
        document.Za(strings[0], key)
        document.Za(strings[2], value)
    }

    private companion object {
        // Encoded strings, unpacked from length-prefixed chunks of one literal
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            val length = "".length
            var chunk = 14
            var offset = -1
            // Each pass reads chunk characters starting at offset, then takes the next chunk
            // length from the code of the character right after them; the offset++ at the top of
            // the loop steps over that length character.
            while (true) {
                offset++
                result[count++] = decode(112, prepare(packed.substring(offset, offset + chunk)))
                offset += chunk
                if (offset >= length) {
                    break
                }
                chunk = packed[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        // Single-character chunks get an extra XOR before decoding
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra XOR with 1; longer chunks reach decode
                // unchanged.
                chars[0] = (chars[0].code xor 1).toChar()
            }
            return chars
        }

        // XORs each character with the seed and a key cycling through seven values
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 79
                    1 -> 70
                    2 -> 63
                    3 -> 110
                    4 -> 41
                    5 -> 47
                    else -> 1
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
