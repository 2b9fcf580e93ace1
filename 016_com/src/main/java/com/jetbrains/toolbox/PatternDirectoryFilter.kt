/*
 * Filters directories by name. accept builds a matching string from two entries of the decoded
 * string table and the constructor's suffix, and hands the file's name to the resulting B4 for the
 * check. The table is built once per class, in the companion object, before any filter can run.
 * Plain files are rejected without touching the table.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import kotlin.text.B4
import kotlin.text.StringsKt

internal class PatternDirectoryFilter(private val suffix: String) : FileFilter {
    override fun accept(file: File): Boolean {
        // The && short-circuits, so B4 is only built for directories. stringTable[0] is prepended
        // to the value StringsKt.a returns for the suffix.
        if (file.isDirectory && B4(StringBuilder().append(stringTable[0]).append(StringsKt.a(this.suffix, "", stringTable[1], false)).toString()).a(file.name))
            return true
        return false
    }

    companion object {
        private val stringTable: Array<String> = buildStringTable()

        // Decodes the encrypted string constants; the table is stored in two blocks with separate keys.
        private fun buildStringTable(): Array<String> {
            // The four slots must all be filled before the unchecked cast below, or callers would
            // see nulls typed as String.
            val ss = arrayOfNulls<String>(4)
            var i = 0
            var s = ""
            var length = s.length
            var count = 2
            var index = -1
            var key = 70
            var secondPass = false
            while (true) {
                // Each segment's length is the char that precedes it, except for the first one,
                // which uses the starting count. With count 2, the first segment covers indices 0
                // to 1, index moves to 2, that char gives the next length, and the next segment
                // starts at 3.
                index++
                ss[i++] = decodeString(key, toObfuscatedChars(s.substring(index, index + count)))
                index += count
                if (index < length) {
                    count = s[index].code
                } else if (!secondPass) {
                    // The second block restarts with its own key and initial length, and index is
                    // reset to -1 so the first segment begins at 0.
                    s = ""
                    length = s.length
                    count = 9
                    index = -1
                    key = 91
                    secondPass = true
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            return ss as Array<String>
        }

        private fun toObfuscatedChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0]!!.code xor 115).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            if (chars.size != 0) for (i in chars.indices) chars[i] =
                    chars[i]!!.code.xor((key xor xorMask(i % 7))).toChar()
            return String(chars).intern()
        }

        private fun xorMask(index: Int): Int {
            return when (index) {
                0 -> 14
                1 -> 86
                2 -> 95
                3 -> 106
                4 -> 118
                5 -> 39
                else -> 115
            }
        }
    }
}
