package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object FileSuffixFilter : FileFilter {

    private val strings: Array<String> = decodeStrings()

    override fun accept(f: File):Boolean = f.isFile && f.name.b(strings[1]);

    // Unpacks the string table; each entry after the first is preceded by its length.
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(2)
        var count = 0
        val packed = ""
        var chunk = 6
        var index = -1
        while (true) {
            index++
            result[count++] = xorDecode(28, toChars(packed.substring(index, index + chunk)))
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
            chars[0] = (chars[0].code xor 5).toChar()
        }
        return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 120
                1 -> 40
                2 -> 64
                3 -> 9
                4 -> 97
                5 -> 111
                else -> 5
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
