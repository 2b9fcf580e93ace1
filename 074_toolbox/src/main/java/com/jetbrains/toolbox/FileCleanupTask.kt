/*
 * Runs a task that collects a set of paths through the walker's properties-file traversal and
 * calls scanPath on each path that lacks a certain child entry. Its log text and child name come
 * from a string table, which decodeStrings builds once by two decodeSegment passes through unmask
 * and decrypt.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class FileCleanupTask(locals: TaskContext) : BaseTask(locals) {

    companion object {
        private val strings: Array<String> = decodeStrings()

        @JvmField val walker = FileWalker()

        // The table is stored as encrypted segments; each entry after the first is prefixed by its length
        private fun decodeStrings(): Array<String> {
            val result = Array(5) { "" }
            // The returned count is the next free index, so the second segment's entries follow
            // the first's in the same five-slot array.
            val count = decodeSegment("", 5, 83, result, 0)
            decodeSegment("", 6, 126, result, count)
            return result
        }

        private fun decodeSegment(data: String, firstLength: Int, key: Int, out: Array<String>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                out[count++] = decrypt(key, unmask(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) return count
                // Every chunk after the first takes its length from the char code just before it,
                // so pos steps past that prefix.
                length = data[pos].code
                pos++
            }
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x49).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 50
                    1 -> 116
                    2 -> 54
                    3 -> 24
                    4 -> 97
                    5 -> 14
                    else -> 73
                }
                // The salt cycles every 7 positions: with key 83 at index 8, 8 % 7 = 1 gives salt
                // 116 and mask 83 xor 116 = 39.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun execute() {
        Logger.a(strings[2])

        val paths = collectPaths()
        paths.forEach {
            val childFile = FileCopier.resolveChild(File(it), strings[0])
            // scanPath runs only for paths where this child is absent.
            if (!childFile.exists()) {
                scanPath(it)
            }
        }
    }

    fun collectPaths(desktopEntriesLocations: List<File> = emptyList()): Set<String> {
        Logger.a(strings[1] + desktopEntriesLocations)
        // Because this is a set, a path reported twice is handled once.
        val paths = mutableSetOf<String>()

        walker.forEachPropsFile(desktopEntriesLocations, CollectingConsumer(paths))

        return paths
    }
}
