/*
 * Keeps one TimelineStore per channel directory, so repeated opens of the same location share an
 * instance. open loads a store from a file inside the directory the first time and caches it under
 * the directory's canonical path, all while holding the lock. close deletes a file in that
 * directory and only then drops the cached entry. The companion decodes its own string table once,
 * on first use.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W7

class InstallDirectoryCache : StoreProvider {
    private val lock = ReentrantLock()
    /**
     * Keyed by canonical directory path, with insertion order kept by LinkedHashMap, and read or
     * changed only while lock is held.
     */
    private val directories = LinkedHashMap<String, TimelineStore>()

    override fun open(channel: ChannelLocation): TimelineStore {
        return lock.withLock {
            val path = channel.canonicalPath
            // getOrPut runs the loader only when the key is absent, so each directory's store is
            // loaded at most once while the lock is held.
            directories.getOrPut(File(path).canonicalPath) {
                TimelineStore.factory.load(File(path, strings[0]))
            }
        }
    }

    override fun close(location: ChannelLocation) {
        val path = location.canonicalPath
        val success = File(path, strings[2]).delete()
        // If the delete fails, the cached store stays in the map and the method returns right
        // after logging.
        if (!success) {
            W7.i.a(strings[3] + path)
            return
        }
        lock.withLock { directories.remove(path) }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // The string table is stored as two encoded blobs, each split into length-prefixed chunks
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(6)
            val next = decodeBlob("", 13, 115, table, 0)
            decodeBlob("", 7, 49, table, next)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun decodeBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                table[index++] = decode(key, prepare(blob.substring(pos, pos + length)))
                pos += length
                if (pos >= blob.length) return index
                length = blob[pos].code
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 61
                    1 -> 113
                    2 -> 10
                    3 -> 5
                    4 -> 34
                    5 -> 112
                    else -> 103
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
