/*
 * Empties a channel's install directory. clean deletes the whole tree only when the path exists,
 * is a directory and lists at least one entry. Missing paths, plain files and empty directories
 * are left untouched.
 */
package com.jetbrains.toolbox

import java.io.File

class DirectoryCleaner {
    companion object {
        private val nullMessage: String = decode(126, prepare(""))

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x79).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 97
                    1 -> 34
                    2 -> 126
                    3 -> 102
                    4 -> 77
                    5 -> 117
                    else -> 121
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun clean(channel: Channel) {
        val targetFile: File = channel.installDir
        val dir = targetFile.exists() && targetFile.isDirectory
        if (dir) {
            // File.list returns null on an I/O error or when the path is not a directory, so the
            // null check keeps those cases away from the recursive delete.
            val list = targetFile.list()
            if (list != null && list.isNotEmpty()) {
                FileUtils.deleteRecursively(targetFile)
            }
        }
    }
}
