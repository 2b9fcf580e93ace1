/*
 * Keeps one InstallHistory per channel install directory, shared by all callers through a
 * concurrent map. getHistory fills the cache lazily, and deleteHistory evicts an entry only after
 * its file is removed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ItemList2
import org.tinylog.b.VX
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class CachedHistoryProvider : HistoryProvider {
    companion object {
        // encoded text table, split into length-prefixed chunks
        private val strings: Array<String> = Array(5) { "" }.also { table ->
            val count = decodeBlob("", 7, 1, table, 0)
            decodeBlob("", 7, 119, table, count)
        }

        // reads chunks until the blob ends; after the first chunk each length is the char that follows a chunk
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, table: Array<String>, start: Int): Int {
            var count = start
            var length = firstLength
            // Starting at -1 lets the increment at the top of the loop put the first chunk at
            // index 0. The same increment skips each length char on later passes.
            var position = -1
            while (true) {
                position++
                table[count++] = decode(key, blob.substring(position, position + length))
                position += length
                if (position >= blob.length) {
                    return count
                }
                length = blob[position].code
            }
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk gets this extra xor before the per-index pass below.
                chars[0] = (chars[0].code xor 0x32).toChar()
            }
            for (index in chars.indices) {
                // The mask cycles every seven chars, so index 9 uses the same mask as index 2.
                val mask = when (index % 7) {
                    0 -> 29
                    1 -> 3
                    2 -> 18
                    3 -> 18
                    4 -> 44
                    5 -> 111
                    else -> 50
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * computeIfAbsent on this map hands concurrent callers for the same directory a single shared
     * InstallHistory.
     */
    private val historyByFile = ConcurrentHashMap<File, InstallHistory>()

    override fun getHistory(channel: Channel): InstallHistory {
        // Detected channels get a fresh, empty, uncached history that is never read from disk.
        if (channel.isDetected)
            return InstallHistory(channel.installDir, ItemList2())

        val file = channel.installDir
        return historyByFile.computeIfAbsent(file) { InstallHistory.open(file) }
    }

    override fun deleteHistory(channel: Channel) {
        val file = channel.installDir
        val history = File(file, strings[2])
        // When deletion fails, the cached entry is kept and only a log line is written.
        if (!history.delete()) {
            VX.j.a("${strings[1]}$file")
            return
        }

        // Eviction makes the next getHistory for this directory reopen the history from disk.
        historyByFile.remove(file)
    }
}
