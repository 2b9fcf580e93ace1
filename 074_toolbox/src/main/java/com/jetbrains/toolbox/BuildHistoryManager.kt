/*
 * Hands out one BuildHistory per channel directory: persistent channels share a cached instance
 * that is loaded lazily through HistoryFactory, while ephemeral channels get a new empty history
 * on every call. deleteBuildHistory removes the cache entry only after the history file inside
 * that directory was deleted, so a failed delete leaves the loaded history in use. File-name and
 * log strings come from a table that is filled once when the companion object is initialised.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedGroups
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

/**
 * Manages the storage of the build history files locally.
 */
class BuildHistoryManager : HistoryProvider {

    companion object {
        /**
         * Filled in two passes: the first unpack returns the next free slot, and the second starts
         * there, so both runs write into one five-slot table.
         */
        private val strings = Array(5) { "" }.also { table ->
            val next = unpack("", '\u0007'.code, 104, table, 0)
            unpack("", '\r'.code, 59, table, next)
        }

        // Reads length-prefixed chunks from data and deciphers each into table, starting at the given index
        private fun unpack(data: String, firstLength: Int, key: Int, table: Array<String>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                table[count++] = decipher(key, mask(data.substring(index, index + length)))
                index += length
                if (index >= data.length) {
                    return count
                }
                length = data[index].code
            }
        }

        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only one-character chunks get this extra XOR; longer chunks reach decipher
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x21).toChar()
            }
            return chars
        }

        private fun decipher(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt repeats every 7 positions, so index 8 uses the same salt as index 1;
                // each char is XORed with key XOR salt.
                val salt = when (i % 7) {
                    0 -> 58
                    1 -> 46
                    2 -> 87
                    3 -> 27
                    4 -> 33
                    5 -> 95
                    else -> 33
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Keyed by channel directory, so concurrent callers for the same directory share one instance.
     */
    private val stores = ConcurrentHashMap<File, BuildHistory>()

    override fun getBuildHistory(channel: Channel): BuildHistory {
        return if (channel.isEphemeral()) {
            // Not cached, so entries recorded on this instance are gone by the next call.
            BuildHistory(channel.directory, FeedGroups())
        } else {
            val file = channel.directory
            // computeIfAbsent runs the factory once per key, so the file is read once and later
            // calls get the same in-memory builds.
            stores.computeIfAbsent(file, HistoryFactory(file))
        }
    }

    override fun deleteBuildHistory(channel: Channel) {
        val file = channel.directory
        // delete returns false when the file is missing or cannot be removed; the cache entry is
        // then kept.
        if (!File(file, strings[3]).delete()) {
            Logger.a(strings[4] + file)
            return
        }
        // The next getBuildHistory for this directory reloads from disk, and readHistory writes a
        // new empty file if reading fails.
        stores.remove(file)
    }

}
