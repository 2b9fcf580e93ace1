/*
 * Wraps a properties object of type fR and orders versions by one int read from it. number looks
 * the value up in properties on every access, with no caching, and equals, hashCode, compareTo and
 * isPositive all rely on it alone. The lookup key comes from a three-entry string table that the
 * companion builds from a single block when the class loads.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class VersionNumber(val properties: fR) : Comparable<VersionNumber> {
    val isPositive
        get() = number > 0

    val number
        get() = properties.a(strings[1]).getInt(0)

    override fun equals(other: Any?): Boolean {
        if (other !is VersionNumber) return false
        // Only number is compared; two wrappers with different properties but the same number are
        // equal.
        return number == other.number
    }

    /**
     * Matches equals, since both use number alone.
     */
    override fun hashCode() = number

    override fun compareTo(other: VersionNumber): Int {
        // Returns the difference of the two numbers: 7 compared with 3 gives 4, and 3 compared
        // with 7 gives -4.
        return number - other.number
    }

    companion object {
        // Strings are kept scrambled in one packed block and decoded once when the class loads.
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(3)
            var index = 0
            val packed = ""
            // There is only one block here, with key 3, and its first entry is five chars long.
            var entryLength = 5
            var position = -1
            while (true) {
                position++
                result[index++] = unscramble(3, unmaskSingle(packed.substring(position, position + entryLength)))
                position += entryLength
                if (position >= packed.length) break
                entryLength = packed[position].toInt()
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmaskSingle(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only one-char entries get this extra XOR with 0x30.
                chars[0] = (chars[0].toInt() xor 0x30).toChar()
            }
            return chars
        }

        private fun unscramble(blockKey: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 114
                    1 -> 48
                    2 -> 87
                    3 -> 81
                    4 -> 20
                    5 -> 28
                    else -> 48
                }
                // At position 0 the mask is 114, so the char is XORed with 3 xor 114, which is
                // 113.
                chars[position] = (chars[position].toInt() xor (blockKey xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
