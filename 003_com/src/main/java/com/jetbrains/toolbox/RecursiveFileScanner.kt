/*
 * Indexer that, when a scan finishes, walks two root directories looking for subdirectories whose
 * names end with a suffix from the table. scanDirectory recurses through ordinary subdirectories
 * and stops at matching ones. It indexes a match by canonical path only when isIgnored accepts its
 * name. Both roots and the suffix come from the string table decoded at class load.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import org.tinylog.a.W7

class RecursiveFileScanner : AbstractFileIndexer() {

    companion object {
        // XOR-encoded string table, decoded once at class load.
        @Suppress("UNCHECKED_CAST")
        private val d: Array<String> = arrayOfNulls<String>(8).also {
            val next = unpack("", 11, 23, it, 0)
            unpack("", 11, 102, it, next)
        } as Array<String>

        // Each entry after the first is prefixed by a char holding its length.
        private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var next = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                out[next++] = xorDecode(key, toXorChars(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) {
                    return next
                }
                length = packed[index].code
            }
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1a).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 119
                    1 -> 1
                    2 -> 1
                    3 -> 34
                    4 -> 65
                    5 -> 53
                    else -> 26
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }


    override fun onScanFinished() {
        W7.i.b(d[7])
        // The first root is a fixed path from the table and the second sits under the home
        // directory, and they are scanned in this order.
        scanDirectory(File(d[2]))
        scanDirectory(AppDirectories.instance.homeDir.resolve(d[1]))
    }

    private fun scanDirectory(search: File) {
        val directoryFileFilter = FileFilter { it.isDirectory }
        // The filter keeps directories only. A null from listFiles, as for a missing or unreadable
        // folder, is treated as having no children.
        for (subDir in search.listFiles(directoryFileFilter) ?: emptyArray<File>()) {
            // A matching directory is never descended into, whether or not it is indexed, so any
            // matches nested inside it are not visited.
            if (subDir.name.endsWith(d[5])) {
                if (subDir.name.isIgnored()) {
                    indexFile(subDir.canonicalPath)
                }
            } else scanDirectory(subDir)
        }
    }

}
