/*
 * Builds a list of directories, the AppPaths search dirs plus one optional home subdirectory. It
 * then reads each entry file matching EntryFileFilter into a string map and hands it to the
 * caller's callback with its absolute path. The child name comes from a strings table that the
 * companion fills once through unpack, prepare and decode, in that order.
 */
package com.jetbrains.toolbox

import java.io.File

public class FileScanner private constructor() {
    public fun getFiles(): List<File> {
        val file = FileUtils.resolveChild(AppPaths.homeDir, strings[1])
        // The child is appended only when it exists, so a missing one leaves the list equal to
        // AppPaths.searchDirs.
        return if (file.exists()) AppPaths.searchDirs.plus(file) else AppPaths.searchDirs
    }

    public fun scanDirectories(dirs: List<File> = emptyList(), callback: (String, Map<String, String>) -> Unit) {
        // An empty dirs argument falls back to getFiles(), so passing nothing scans the default
        // directories rather than none.
        for (dir in if (dirs.isEmpty()) getFiles() else dirs) {
            // listFiles returns null for a path that is not a readable directory; that case scans
            // nothing instead of failing.
            val files: Array<File> = dir.listFiles(EntryFileFilter) ?: emptyArray()
            for (file in files) {
                val map = FileUtils.readStringMap(file)
                callback(file.absolutePath, map)
            }
        }
    }

    companion object {
        private val strings: Array<String> = arrayOfNulls<String>(4).also { table ->
            val next = unpack(table, 0, "", 14, 91)
            // The second run starts at the slot the first one returned, so both runs fill one
            // table without overlap.
            unpack(table, next, "", 23, 37)
        }.let {
            @Suppress("UNCHECKED_CAST")
            it as Array<String>
        }

        /**
         * Decodes a run of packed strings into [target] starting at [start]; each entry after the
         * first is preceded by a char holding its length. Returns the next free slot.
         */
        private fun unpack(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
            var count = start
            var offset = 0
            var length = firstLength
            while (true) {
                target[count++] = decode(key, prepare(packed.substring(offset, offset + length)))
                offset += length
                if (offset >= packed.length) {
                    return count
                }
                // Each later entry's length is the code of the char just before it; a char with
                // code 4 makes the next entry four chars long.
                length = packed[offset].code
                offset++
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven chars; char index 9, for example, takes the case
                // for 9 % 7 = 2.
                val mask = when (index % 7) {
                    0 -> 79
                    1 -> 95
                    2 -> 119
                    3 -> 105
                    4 -> 48
                    5 -> 77
                    else -> 28
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
