package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

private object DirectorySuffixFilter : FilenameFilter {
    override fun accept(dir: File, name: String): Boolean =
        name.endsWith(strings[0]) && File(dir, name).isDirectory

    private val strings = decodeStrings(3, "", 4, 54)

    private fun decryptString(key: Int, chars: CharArray): String {
        for (idx in chars.indices) {
            val pivot = when (idx % 7) {
                6 -> 117
                0 -> 77
                1 -> 98
                2 -> 68
                5 -> 1
                3 -> 97
                4 -> 36
                else -> 117
            }
            chars[idx] = (chars[idx].code xor (key xor pivot)).toChar()
        }

        return String(chars).intern()
    }

    private fun stringToChars(str: String): CharArray {
        val result = str.toCharArray()
        if (result.count() < 2) {
            result[0] = (result[0].code xor 117).toChar()
        }
        return result
    }

    // Decrypts the length-prefixed segments of the encoded text
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(size: Int, encoded: String, firstLength: Int, key: Int): Array<String> {
        val result = arrayOfNulls<String>(size)
        var count = 0
        var segmentLength = firstLength
        var pos = -1
        while (true) {
            pos++
            result[count++] = decryptString(key, stringToChars(encoded.substring(pos, pos + segmentLength)))
            pos += segmentLength
            if (pos >= encoded.length) break
            segmentLength = encoded[pos].code
        }
        return result as Array<String>
    }

}
