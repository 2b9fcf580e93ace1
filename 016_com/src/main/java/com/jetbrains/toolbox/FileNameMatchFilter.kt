package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

private object FileNameMatchFilter : FileFilter {
    override fun accept(file: File): Boolean = file.isFile && file.extension == strings[1]


    private val strings = decodeStrings(2, "", 2, 75)

    private fun decryptString(key: Int, chars: CharArray): String {
        for (idx in chars.indices) {
            val pivot = when (idx % 7) {
                6 -> 13
                4 -> 85
                1 -> 5
                0 -> 103
                2 -> 110
                3 -> 3
                5 -> 72
                else -> 13
            }
            chars[idx] = (chars[idx].code xor (key xor pivot)).toChar()
        }

        return String(chars).intern()
    }

    private fun stringToChars(str: String): CharArray {
        val result = str.toCharArray()
        if (result.count() < 2) {
            result[0] = (result[0].code xor 13).toChar()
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
