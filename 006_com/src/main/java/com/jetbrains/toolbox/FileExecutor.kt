/*
 * Runs the program whose path is entry 1 of the table on a given file and reports the outcome as a
 * Boolean. runWithFile passes entry 0 followed by the file's absolute path to FileCopier.execute.
 * The table is built once in the companion object from length-prefixed chunks, which are unmasked
 * with key 97.
 */
package com.jetbrains.toolbox

import java.io.File

class FileExecutor private constructor() {

    /**
     * Runs the configured command with the given file as argument; returns false if that fails.
     */
    fun runWithFile(file: File): Boolean {
        try {
            // The argument order is fixed: entry 0 first, then the file path.
            FileCopier.execute(File(strings[1]), listOf(strings[0], file.absolutePath))
        } catch (throwable: Throwable) {
            return false
        }
        return true
    }

    companion object {

        /**
         * The first chunk is 3 characters long; later lengths come from the character before each
         * chunk.
         */
        private val strings: Array<String> = decodeStrings("", 3, 97)

        // The first chunk has a fixed length; every following chunk is preceded by its length character.
        private fun decodeStrings(data: String, firstLength: Int, key: Int): Array<String> {
            val result = ArrayList<String>(3)
            var length = firstLength
            var position = -1
            while (true) {
                position++
                result.add(unmask(key, prepare(data.substring(position, position + length))))
                position += length
                if (position >= data.length) break
                length = data[position].code
            }
            return result.toTypedArray()
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-character chunks get this extra xor with 0x22.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x22).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 87
                    1 -> 68
                    2 -> 90
                    3 -> 90
                    4 -> 77
                    5 -> 66
                    else -> 34
                }
                // Each character is xored with the key combined with the mask for its index modulo
                // 7; the step undoes itself when repeated.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
