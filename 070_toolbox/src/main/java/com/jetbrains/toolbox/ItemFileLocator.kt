/*
 * Maps an app item to a file with a fixed name inside its channel's directory, and takes the name
 * from a string table decoded when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File

class ItemFileLocator private constructor() {

    /**
     * The name is always the first decoded entry, so every item in the same channel resolves to
     * the same path.
     */
    fun resolveItemFile(target: AppItem): File =
        File(target.getChannel().getDirectory(), STRINGS[0])

    companion object {
        // String table is stored encoded and unpacked once when the class loads
        private val STRINGS: Array<String> = decodeTable()

        // Reads a single packed block with a fixed key of 78 and an initial segment length of 10.
        // Each later length comes from the char after the previous segment, and reading stops once
        // the position reaches the block's end.
        private fun decodeTable(): Array<String> {
            val table = Array(2) { "" }
            var index = 0
            val packed = ""
            val length = packed.length
            var chunk = 10
            var pos = -1
            while (true) {
                pos++
                table[index++] = decode(78, toChars(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = packed[pos].code
            }
            return table
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4c).toChar()
            }
            return chars
        }

        // The mask is chosen by position modulo 7; at position 0 the effective xor value is 78 xor
        // 82 = 28.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 82
                    1 -> 103
                    2 -> 55
                    3 -> 6
                    4 -> 19
                    5 -> 108
                    else -> 76
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
