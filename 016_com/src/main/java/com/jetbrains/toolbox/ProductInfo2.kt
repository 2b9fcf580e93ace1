/*
 * Wraps one settings node and exposes three values read from it, each by a key from the decoded
 * string table. Nothing is cached, so every property read looks the node up again through
 * settings.a.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ProductInfo2(private val settings: fR) {
    val productName: String
        get() = getString(this.settings.a(stringTable[3]))

    val productCode: String
        get() = getString(this.settings.a(stringTable[1]))

    /**
     * getBoolean is given true as its second argument. Entry 0 of the table is not read by any
     * property.
     */
    val isEnabled: Boolean
        get() = getBoolean(this.settings.a(stringTable[2]), true)

    companion object {
        private val stringTable: Array<String> = buildStringTable()

        // Decodes the encrypted string constants; the table is stored in two blocks with separate keys.
        private fun buildStringTable(): Array<String> {
            // Two blocks fill the four slots, each block with its own key and starting segment
            // length.
            val ss = arrayOfNulls<String>(4)
            var i = 0
            var s = ""
            var length = s.length
            var count = 6
            var index = -1
            var key = 43
            var secondPass = false
            while (true) {
                index++
                ss[i++] = decodeString(key, toObfuscatedChars(s.substring(index, index + count)))
                index += count
                // If the first block is not finished, the char at index gives the next segment's
                // length. Otherwise the loop switches to the second block once and stops after it.
                if (index < length) {
                    count = s[index].code
                } else if (!secondPass) {
                    s = ""
                    length = s.length
                    count = 19
                    index = -1
                    key = 84
                    secondPass = true
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            return ss as Array<String>
        }

        // Arrays shorter than two chars have their first char XORed with the same value that
        // xorMask returns for its default case.
        private fun toObfuscatedChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0]!!.code xor 'a'.code).toChar()
            }
            return chars
        }

        // The XOR value depends on key and on i % 7, so chars 0 and 7 are treated alike.
        private fun decodeString(key: Int, chars: CharArray): String {
            if (chars.size != 0) for (i in chars.indices) chars[i] =
                    chars[i]!!.code.xor((key xor xorMask(i % 7))).toChar()
            return String(chars).intern()
        }

        private fun xorMask(index: Int): Int {
            return when (index) {
                0 -> 20
                1 -> 121
                2 -> 41
                3 -> 12
                4 -> 127
                5 -> 124
                else -> 97
            }
        }
    }
}
