/*
 * Runs an external program on one file and reports whether the call completed. The program path is
 * strings[2], and its arguments are strings[0] followed by the file's absolute path; both come
 * from a table decoded once, when the companion object is initialised, by unpack and decode. The
 * class has a private constructor, so runOnFile is reached only through an instance created inside
 * the class.
 */
package com.jetbrains.toolbox

import java.io.File

class FileModeChanger {

    companion object {
        private val strings: Array<String> = ArrayList<String>(3).also {
            // A single unpack call fills the table, so indexes 0 and 2 are its first and third
            // entries.
            unpack("", 3, 48, it)
        }.toTypedArray()

        // Every packed entry is preceded by a char holding its length; the first length is passed in.
        private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var index = -1
            while (true) {
                index++
                into.add(decode(key, packed.substring(index, index + length).toCharArray()))
                index += length
                if (index >= packed.length) break
                length = packed[index].code
            }
        }

        private fun decode(key: Int, chars: CharArray): String {
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x36).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 82
                    1 -> 80
                    2 -> 22
                    3 -> 122
                    4 -> 96
                    5 -> 89
                    else -> 54
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun runOnFile(file: File): Boolean {
        // Any Throwable, errors included, turns into false; true means only that
        // executeWithTimeout returned without throwing.
        return try {
            ProcessUtils.executeWithTimeout(File(strings[2]),
                                            listOf(strings[0],
                                                   file.absolutePath))
            true
        } catch (e: Throwable) {
            false
        }
    }

    private constructor()
}
