/*
 * Decides whether an installed item may be updated on the current platform and deletes an item's
 * files on disk. Message text comes from a small string table decoded once in the companion.
 */
package com.jetbrains.toolbox

import java.io.File

class PermissionChecker {
    /**
     * A managed item always passes. Otherwise Windows needs a non-null version, macOS always
     * passes, Linux needs both the install path and its parent directory to be writable, and any
     * other platform returns false.
     */
    fun canUpdate(item: AppItem): Boolean {
        return if (item.isManaged()) {
            true
        } else if (Settings2.isWindows() && item.getVersion() != null) {
            true
        } else if (Settings2.isMac()) {
            true
        } else if (Settings2.isLinux()) {
            val file = File(item.getInstallPath())
            file.canWrite() && file.getParentFile().canWrite()
        } else {
            false
        }
    }

    /**
     * A missing path is reported through wrapError with the item id's name before the recursive
     * delete is reached.
     */
    fun deleteFile(itemId: ItemId, path: String) {
        val file = File(path)
        if (!file.exists()) {
            wrapError(strings[1] + itemId.getName() + strings[0])
        }
        deleteRecursively(file)
    }

    companion object {
        private val strings: Array<String>

        /**
         * Single-block form of the table decoding, with a fixed key of 107 and a first segment
         * length of 15; each later length is the char just before its segment.
         */
        init {
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            val length = data.length
            var partLength = 15
            var index = -1
            while (true) {
                index++
                decoded[count++] = decodeString(107, toXorChars(data.substring(index, index + partLength)))
                index += partLength
                if (index >= length) {
                    break
                }
                partLength = data[index].code
            }
            strings = decoded as Array<String>
        }

        /**
         * A single-character segment gets an extra XOR with 127.
         */
        private fun toXorChars(s: String): CharArray {
            val charArray = s.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 127).toChar()
            }
            return charArray
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor (when (index % 7) {
                    0 -> 1
                    1 -> 55
                    2 -> 65
                    3 -> 30
                    4 -> 116
                    5 -> 82
                    else -> 127
                }))).toChar()
            }
            return String(chars).intern()
        }
    }
}
