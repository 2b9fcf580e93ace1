/*
 * Caches one HistoryStore per channel directory and loads each store lazily from a file inside
 * that directory the first time it is asked for. A ReentrantLock guards the cache map, so
 * concurrent get calls for one directory share a single loaded instance. delete removes a file
 * from the directory and drops the cached store only after that deletion succeeds.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W9

class FileRepository : InstallContext {
    private val lock = ReentrantLock()
    /**
     * The map is keyed by canonical directory path and is read or changed only while holding lock.
     */
    private val stores = mutableMapOf<String, HistoryStore>()

    override fun get(location: ChannelLocation): HistoryStore {
        lock.withLock {
            val directory = location.canonicalDirectory
            // The canonical directory is canonicalized once more, so the key is the canonical path
            // of the File built from it.
            val canonicalPath = File(directory).canonicalPath
            if (!stores.containsKey(canonicalPath)) {
                // Loading happens while the lock is held, so a slow load blocks every other get
                // and delete eviction until it returns.
                stores[canonicalPath] = HistoryStore.load(File(directory, strings[2]))
            }
            return stores[canonicalPath]!!
        }
    }

    override fun delete(channelLocation: ChannelLocation) {
        val directory = channelLocation.canonicalDirectory
        // The file delete runs outside the lock, and only the map eviction below is guarded.
        if (!File(directory, strings[4]).delete()) {
            // The cached store is kept when its file could not be deleted
            W9.i.a(strings[0] + directory)
            return
        }
        // The entry is removed under the canonical directory string itself, not the
        // re-canonicalized key that get builds.
        lock.withLock { stores.remove(directory) }
    }

    private companion object {
        // Encoded string table, decoded once at class initialisation
        private val strings: Array<String> = ArrayList<String>(6).also {
            unpack("", 37, 62, it)
            unpack("", 13, 50, it)
        }.toTypedArray()

        private fun unpack(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var index = 0
            var length = firstLength
            while (true) {
                out.add(decode(key, data.substring(index, index + length)))
                index += length
                if (index >= data.length) {
                    return
                }
                length = data[index].code
                index++
            }
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            // Chunks of one character get an extra XOR with 0x66 before the position-based XOR
            // pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x66).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 36
                    1 -> 109
                    2 -> 37
                    3 -> 2
                    4 -> 98
                    5 -> 107
                    else -> 102
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
