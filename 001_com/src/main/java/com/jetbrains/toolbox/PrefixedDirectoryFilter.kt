package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class PrefixedDirectoryFilter(private val pattern: String) : FileFilter {

    override fun accept(file: File): Boolean = file.isDirectory && Regex(strings[2] + pattern.a("", strings[0])).a(file.name)

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Unpacks the string table from two packed segments, each with its own key.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(4)
            val next = decodeInto(result, 0, "", 2, 91)
            decodeInto(result, next, "", 2, 69)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Each entry after the first is preceded by its length; returns the next free slot.
        private fun decodeInto(result: Array<String?>, start: Int, packed: String, firstChunk: Int, key: Int): Int {
            var count = start
            var chunk = firstChunk
            var index = -1
            while (true) {
                index++
                result[count++] = xorDecode(key, toChars(packed.substring(index, index + chunk)))
                index += chunk
                if (index >= packed.length) {
                    return count
                }
                chunk = packed[index].code
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x51).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 125
                    1 -> 52
                    2 -> 57
                    3 -> 72
                    4 -> 31
                    5 -> 38
                    else -> 81
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
