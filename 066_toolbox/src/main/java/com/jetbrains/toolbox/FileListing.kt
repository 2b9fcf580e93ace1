/*
 * Builds the list of directories to search and hands each matching entry in them, with the
 * properties read from it, to a caller-supplied callback. The names it uses come from a string
 * table that the companion decodes when it is first used.
 */
package com.jetbrains.toolbox

import java.io.File

class FileListing private constructor() {
    /**
     * The listing of the files and directories which will be parsed to get entries
     */
    @Suppress("RedundantGetter")
    val fileList: List<File>
        get() {
            // Recomputed on every read: the extra directory under the user home is appended only
            // while it exists, so two reads can return different lists.
            val appDir = FileUtils.resolveFile(AppContext.instance.userHome, strings[0])
            return if (appDir.exists()) AppContext.instance.existingDirs + appDir else AppContext.instance.existingDirs
        }

    fun forEachFileEntry(list: List<File> = listOf(),
                         v: (String, Map<String, String>) -> Unit) {
        // An empty list, which is the default, means search fileList instead of the given
        // directories.
        for (isolated in if (list.isEmpty()) fileList else list)
            // listFiles returns null when the path is not a readable directory, and that case is
            // treated as having no entries.
            for (entry in isolated.listFiles(EntryFilter) ?: arrayOf()) {
                val properties = FileUtils.readProperties(entry)
                v(entry.absolutePath, properties)
            }
    }

    private companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the packed string tables; every entry after the first of a table is prefixed by its length
        private fun decodeStrings(): Array<String> {
            val result = Array(4) { "" }
            var index = 0
            for ((packed, firstLength, key) in listOf(Triple("", 11, 109), Triple("", 14, 122))) {
                var length = firstLength
                var offset = 0
                while (true) {
                    result[index++] = decode(key, unmask(packed.substring(offset, offset + length)))
                    offset += length
                    if (offset >= packed.length) break
                    // The character after each entry holds the next entry's length as its code and
                    // is skipped before that entry is read.
                    length = packed[offset].code
                    offset++
                }
            }
            return result
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-character entries get this extra xor; longer entries pass through
            // unchanged.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x71).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters, so position 8 uses the same mask as
                // position 1, combined with the table's key.
                val mask = when (i % 7) {
                    0 -> 24
                    1 -> 70
                    2 -> 126
                    3 -> 4
                    4 -> 17
                    5 -> 63
                    else -> 113
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
