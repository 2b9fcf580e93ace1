/*
 * Caches one ToolHistory per channel directory. The history is loaded from a file inside that
 * directory on the first resolve and reused after that. A ReentrantLock guards the map, so each
 * key is loaded at most once. dispose deletes a file in the directory and drops the cached entry.
 * File names and the log text come from the companion's strings array.
 */
package com.jetbrains.toolbox

import org.tinylog.Za.ZVk
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class LocalFileCache : ChannelResolver {
    // Loaded histories, keyed by the canonical path of the channel directory
    private val entries = mutableMapOf<String, ToolHistory>()
    private val lock = ReentrantLock()

    override fun resolve(descriptor: ChannelDescriptor): ToolHistory = lock.withLock {
        val canonicalPath = descriptor.canonicalPath
        // Re-canonicalizing the path lets different spellings of one directory share an entry.
        val key = File(canonicalPath).canonicalPath
        if (!entries.containsKey(key)) {
            val historyFile = File(canonicalPath, strings[1])
            // The load runs while the lock is held, so concurrent resolves wait until it finishes.
            val loadedHistory = ToolHistory.defaults.load(historyFile)
            entries[key] = loadedHistory
        }
        entries[key]!!
    }

    override fun dispose(descriptor: ChannelDescriptor): Unit {
        val canonicalPath = descriptor.canonicalPath
        val file = File(canonicalPath, strings[4])
        run {
            if (!file.delete()) {
                // A failed delete is only logged, and the cached entry is removed anyway.
                ZVk.Zd.Za(strings[2] + canonicalPath)
            }
            lock.withLock { entries.remove(canonicalPath) }
        }
    }

    companion object {
        // Strings are kept encoded in two packed sections, each with its own key
        private val strings: Array<String> = ArrayList<String>().also {
            // The first section is read with first length 3 and key 71, the second with first
            // length 13 and key 85. The second section's entries follow the first's in the array.
            unpack("", 3, 71, it)
            unpack("", 13, 85, it)
        }.toTypedArray()

        // Each entry is preceded by a char holding its length; the first length is given
        private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var index = 0
            while (true) {
                out.add(decode(key, packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) return
                length = packed[index].code
                index++
            }
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6e).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 89
                    1 -> 38
                    2 -> 81
                    3 -> 97
                    4 -> 69
                    5 -> 46
                    else -> 110
                }
                // Each char is XORed with key xor a mask that repeats every seven positions.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
