package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class DirectoryPatternFilter(private val pattern: String) : FileFilter {

    override fun accept(file: File): Boolean = file.isDirectory && Regex(pattern.a("", strings[0])).a(file.name)

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Unpacks the string table; each entry after the first is preceded by its length.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            var chunk = 2
            var index = -1
            while (true) {
                index++
                result[count++] = xorDecode(57, toChars(packed.substring(index, index + chunk)))
                index += chunk
                if (index >= packed.length) {
                    break
                }
                chunk = packed[index].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xf).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 78
                    1 -> 91
                    2 -> 91
                    3 -> 53
                    4 -> 30
                    5 -> 67
                    else -> 15
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
