/*
 * Filters directory listings down to subdirectories whose names match a regex built from the
 * pattern, and always rejects plain files. The regex pieces come from a four-entry string table
 * decoded once in the companion object.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

class PatternFileFilter(private val pattern: String) : FileFilter {
    override fun accept(file: File): Boolean {
        if (file.isDirectory) {
            val name = file.name
            // Replacing the empty string inserts strings[3] before, between and after every
            // character, e.g. pattern "ab" with "-" becomes "-a-b-". The regex is rebuilt on each
            // call.
            return name.matches(Regex(strings[2] + pattern.replace("", strings[3])))
        }

        return false
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Each blob is a run of scrambled segments; every segment after the first is preceded by its length as a char
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(4)
            var count = 0
            // Both blobs decode into one shared array, filling its four slots in order.
            for ((blob, firstLength, key) in listOf(Triple("", 9, 35), Triple("", 2, 53))) {
                var length = firstLength
                var index = 0
                while (true) {
                    result[count++] = unscramble(key, unmask(blob.substring(index, index + length)))
                    index += length
                    if (index >= blob.length) break
                    length = blob[index].code
                    index++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x63).toChar()
            }
            return chars
        }

        private fun unscramble(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 124
                    1 -> 62
                    2 -> 77
                    3 -> 125
                    4 -> 22
                    5 -> 15
                    else -> 99
                }
                // Each character is xored with key xor salt, e.g. key 35 at index 0 uses 35 xor
                // 124 = 95.
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
