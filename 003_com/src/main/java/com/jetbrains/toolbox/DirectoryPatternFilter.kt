/*
 * Accepts only directories whose whole name matches a regex. The regex is the constructor pattern
 * rewritten with the first entry of a three-entry string table, which the companion unpacks once
 * when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class DirectoryPatternFilter(val pattern: String) : FileFilter {

    override fun accept(file: File): Boolean {
        if (file.isDirectory) {
            val name = file.name
            // The regex is compiled again on every call, and matches requires the entire name to
            // fit the regex, not just a part of it.
            val regex = Regex(pattern.replace("", strings[0]))
            if (regex.matches(name)) {
                return true
            }
        }
        return false
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Unpacks the string table from a packed block; each chunk is prefixed by its length.
        private fun decodeStrings(): Array<String> {
            // Exactly three chunks must come out: a fourth overflows the array, and fewer leave
            // nulls behind the unchecked cast.
            val result = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            val length = packed.length
            // With a first length of 2, the loop reads chars 0-1, takes char 2's code as the next
            // length and resumes at char 3, because offset starts at -1.
            var chunkLength = 2
            var offset = -1
            while (true) {
                offset++
                result[count++] = decrypt(115, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = packed[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xd).toChar()
            }
            return chars
        }

        private fun decrypt(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Masks repeat every 7 chars, so index 9 uses the same mask as index 2.
                val mask = when (index % 7) {
                    0 -> 85
                    1 -> 102
                    2 -> 31
                    3 -> 39
                    4 -> 82
                    5 -> 35
                    else -> 13
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
