/*
 * Keeps one EventJournal per channel directory, keyed by path, and lets callers drop the stored
 * state for a directory. getOrCreate and the map removal in delete run under the same
 * ReentrantLock, so the LinkedHashMap is only touched while that lock is held. A journal is built
 * lazily on the first request for a directory and reused after that, until delete removes its
 * entry.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W7

internal class ChannelCache : Context {

    /**
     * Guards every read and write of cache; the file deletion in delete runs before the lock is
     * taken.
     */
    private val lock = ReentrantLock()
    private val cache: MutableMap<String, EventJournal> = LinkedHashMap()

    override fun getOrCreate(source: ChannelInfo): EventJournal {
        lock.withLock {
            val s = source.canonicalPath
            val p = File(s).canonicalPath
            // computeIfAbsent runs the factory only when no entry exists yet, so repeated calls
            // for the same directory return the same journal instance.
            return cache.computeIfAbsent(p) { EventJournal.fromFile(File(s, strings[4])) }
        }
    }

    override fun delete(source: ChannelInfo) {
        val s = source.canonicalPath
        val stateFile = File(s, strings[1])
        // File.delete returns false when the file is absent or cannot be removed; in that case the
        // cached entry stays and only a log line is written.
        if (!stateFile.delete()) {
            W7.i.a(strings[2] + s)
            return
        }
        // The entry is removed only after the file on disk is gone, so a later getOrCreate builds
        // a fresh journal.
        lock.withLock { cache.remove(s) }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /** Decodes the obfuscated string table of this class. */
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(6)
            var index = 0
            for ((data, firstLength, key) in listOf(Triple("", 7, 55), Triple("", 13, 43))) {
                var length = firstLength
                var position = 0
                while (true) {
                    result[index++] = decode(key, unmask(data.substring(position, position + length)))
                    position += length
                    if (position >= data.length) break
                    length = data[position].code
                    position++
                }
            }
            return result as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 28
                    1 -> 49
                    2 -> 18
                    3 -> 65
                    4 -> 100
                    5 -> 9
                    else -> 61
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
