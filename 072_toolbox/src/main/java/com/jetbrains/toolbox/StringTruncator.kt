/*
 * Caps message length at 255 characters. Longer text keeps its first 252 characters followed by a
 * suffix from a three-slot table decoded once at class load; text of 255 characters or fewer is
 * returned unchanged.
 */
package com.jetbrains.toolbox

class StringTruncator {

    fun truncate(s: String): String {
        if (s.length > 255) {
            // A 300-character string becomes its first 252 characters plus strings[1]. A
            // 255-character string is left alone because the test is strictly greater.
            return s.substring(0, 252).plus(strings[1])
        }
        return s
    }

    companion object {
        // Encoded string table, decoded once when the class is loaded
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(3)
            // A single call with a first segment length of 50 and key 79 fills the table starting
            // at slot 0.
            unpack(result, 0, "", 50, 79)
            result as Array<String>
        }

        // Splits a packed literal into length-prefixed segments and decodes each one
        private fun unpack(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                target[count++] = decode(key, prepare(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) {
                    return count
                }
                length = packed[index].toInt()
                index++
            }
        }

        private fun prepare(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x2e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 110
                    1 -> 49
                    2 -> 76
                    3 -> 90
                    4 -> 4
                    5 -> 21
                    else -> 46
                }
                // The key 79 is XORed with a mask that repeats every seven positions, so
                // characters 0 and 7 share mask 110.
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
