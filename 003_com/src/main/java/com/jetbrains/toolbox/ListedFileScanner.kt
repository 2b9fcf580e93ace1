/*
 * Indexer whose scan-finish step gathers paths through scanFiles into a set and passes each one to
 * indexFile. scanFiles reports each given directory's own path rather than listing its contents.
 * collectFiles collects those reports and drops duplicates, and onScanFinished drives both after
 * logging a string from the table.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class ListedFileScanner : AbstractFileIndexer() {

    companion object ConfigFileScanner {
        // XOR-encoded string table, decoded once at class load.
        @Suppress("UNCHECKED_CAST")
        private val f: Array<String> = arrayOfNulls<String>(3).also {
            unpack("", 44, 64, it, 0)
        } as Array<String>

        /**
         * Calls onFound once per entry in searchDirs, in list order, with the path as stored in
         * the File. An empty list makes no calls.
         */
        fun scanFiles(searchDirs: List<File>, onFound: (String) -> Unit) {
            for (dir in searchDirs) {
                onFound(dir.path)
            }
        }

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
                chars[0] = (chars[0].code xor 0x18).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 84
                    1 -> 54
                    2 -> 18
                    3 -> 103
                    4 -> 105
                    5 -> 127
                    else -> 24
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun onScanFinished() {
        W7.i.a(f[2])
        // With no argument, collectFiles uses its empty default list, so scanFiles reports nothing
        // and the set looped over here is empty.
        for (it in collectFiles()) {
            indexFile(it)
        }
    }

    fun collectFiles(searchDirs: List<File> = emptyList()): Set<String> {
        W7.i.a("${f[0]}$searchDirs")
        // A set keeps one copy of a repeated path, so two entries for the same directory lead to
        // one indexFile call.
        val result = mutableSetOf<String>()
        scanFiles(searchDirs) { result.add(it) }
        return result
    }

}
