/*
 * Goes through the paths gathered from desktop entries and passes each one lacking the child named
 * by strings[0] to the inherited scanDirectory. collectPaths runs forEachDesktopEntry over the
 * given locations with a HostCollector that holds a set. afterScan then consumes that set. Log
 * text and the child name come from the strings table, which the companion builds when the class
 * loads.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class DesktopEntryCleaner(locals: ItemFactory) : BaseAppScanner(locals) {

    override fun afterScan() {
        Logger.a(strings[4])
        // A non-null table from ConfigBase ends the loop after the first path, once that path has
        // been handled.
        val stringTable = ConfigBase.getStringTable()
        val iterator = collectPaths().iterator()
        while (iterator.hasNext()) {
            val canonicalPath = iterator.next()
            // Paths that already contain the child file are skipped.
            if (!FileUtils.resolveChild(File(canonicalPath), strings[0]).exists()) {
                scanDirectory(canonicalPath)
            }
            if (stringTable != null) break
        }
    }

    fun collectPaths(desktopEntriesLocations: List<File> = emptyList()): Set<String> {
        Logger.a(strings[2] + desktopEntriesLocations)
        // LinkedHashSet drops duplicates but keeps insertion order, so afterScan visits each path
        // once, in the order it was added.
        val paths: MutableSet<String> = LinkedHashSet()
        forEachDesktopEntry(desktopEntriesLocations, HostCollector(paths))
        return paths
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from its two encoded blocks
        private fun decodeStrings(): Array<String> {
            // The five slots are shared by both blocks; the second starts at the count the first
            // returns.
            val table = arrayOfNulls<String>(5)
            val count = decodeBlock("", 5, 16, table, 0)
            decodeBlock("", 23, 56, table, count)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Each part after the first is prefixed by a char holding its length
        private fun decodeBlock(block: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                table[count++] = decode(key, unmask(block.substring(index, index + length)))
                index += length
                // The walk stops at the block end; otherwise the char at index gives the next
                // part's length and is skipped.
                if (index >= block.length) return count
                length = block[index].code
                index++
            }
        }

        private fun unmask(part: String): CharArray {
            val chars = part.toCharArray()
            // Only a single-char part is xored with 0x3c before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // For example, index 9 gives 9 % 7 = 2 and salt 55, so in the second block (key
                // 56) that char is xored with 56 xor 55 = 15.
                val salt = when (i % 7) {
                    0 -> 98
                    1 -> 4
                    2 -> 55
                    3 -> 57
                    4 -> 83
                    5 -> 91
                    else -> 60
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
