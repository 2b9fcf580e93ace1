/*
 * Finds matching files in a set of directories and passes each file's absolute path and properties
 * to a caller's callback. scanFiles uses the directories it is given, or searchRoots when that
 * list is empty. searchRoots is rebuilt on every read from ToolboxPaths.existingDirs, plus one
 * directory under baseDir when it exists. That directory's name comes from the strings table,
 * which the companion initializer decodes once.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * Passes the absolute path and the properties of every matching file in the scanned directories to a callback.
 */
class ToolsScanner private constructor() {
    /**
     * Passing an empty list (the default) scans searchRoots. A directory whose listFiles returns
     * null is treated as having no files.
     */
    fun scanFiles(
        directories: List<File> = emptyList(),
        action: (String, Map<String, String>) -> Unit
    ) {
        (if (directories.isEmpty()) searchRoots else directories).forEach { dir ->
            val files = dir.listFiles(SuffixFileFilter.instance) ?: emptyArray<File>()
            files.forEach { file ->
                val properties = FileUtils.readProperties(file)
                // The callback runs synchronously, once for each matching file, in the order
                // listFiles returns them.
                action(file.absolutePath, properties)
            }
        }
    }

    /**
     * Because this is a getter, each access checks again whether the extra directory exists, and
     * plus returns a new list.
     */
    val searchRoots: List<File>
        get() {
            val mp: File = FileUtils.resolveFile(ToolboxPaths.baseDir, strings[1])
            return if (mp.exists()) ToolboxPaths.existingDirs.plus(mp) else ToolboxPaths.existingDirs
        }

    companion object {
        /**
         * Holds four decoded strings, of which this class reads only index 1.
         */
        private val strings: Array<String>

        init {
            // Decodes the string table: two blobs, each made of length-prefixed chunks with their own key
            val table = arrayOfNulls<String>(4)
            var index = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 14
            var position = -1
            var key = 55
            var lastBlob = false
            // Same walk as in the other class: a length character comes before each chunk after
            // the first, and the second blob with its own length and key is loaded once.
            while (true) {
                position++
                table[index++] = decodeString(key, toCharKey(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < blobLength) {
                    chunkLength = blob[position].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                lastBlob = true
                blob = ""
                blobLength = blob.length
                chunkLength = 7
                position = -1
                key = 78
            }
            strings = table as Array<String>
        }

        private fun toCharKey(str: String): CharArray {
            val keyCharArray: CharArray = str.toCharArray()
            // Only a one-character chunk is changed, by XORing its character with 0x14.
            if (keyCharArray.size < 2) {
                keyCharArray[0] = (keyCharArray[0].code xor 0x14).toChar()
            }
            return keyCharArray
        }

        /**
         * The mask repeats every seven characters. For example, with key 55 the character at pos 0
         * is XORed with 55 xor 63 = 8.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            val len: Int = chars.size
            var pos: Int = 0
            while (pos < len) {
                val c1: Int = chars[pos].code
                val key2: Int =
                    key xor (when (pos % 7) {
                        0 -> 63
                        1 -> 71
                        2 -> 17
                        3 -> 101
                        4 -> 30
                        5 -> 85
                        else -> 20
                    })
                chars[pos++] = (c1 xor key2).toChar()
            }
            return String(chars).intern()
        }
    }
}
