package com.jetbrains.toolbox

import java.io.File

class FileExecutionChecker private constructor() {
    @Suppress("TooGenericExceptionCaught")
    fun tryExecute(file: File): Boolean =
        try {
            ProcessHelper.launchWithTimeout(File(strings[2]), listOf(strings[1], file.absolutePath))
            true
        } catch (ignore: Throwable) {
            false
        }
    private companion object {

        fun decryptString(key: Int, chars: CharArray): String {
            for (idx in chars.indices) {
                val pivot = when (idx % 7) {
                    1 -> 27
                    3 -> 40
                    0 -> 116
                    4 -> 95
                    5 -> 77
                    2 -> 114
                    else -> 32
                }
                chars[idx] = (chars[idx].code xor (key xor pivot)).toChar()
            }

            return String(chars).intern()
        }

        fun stringToChars(str: String): CharArray {
            val result = str.toCharArray()
            if (result.count() < 2) {
                result[0] = (result[0].code xor 32).toChar()
            }
            return result
        }

        // Decrypts the length-prefixed segments of the encoded text
        @Suppress("UNCHECKED_CAST")
        fun decodeStrings(size: Int, encoded: String, firstLength: Int, key: Int): Array<String> {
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

        val strings = decodeStrings(3, "", 4, 10)

    }
}
