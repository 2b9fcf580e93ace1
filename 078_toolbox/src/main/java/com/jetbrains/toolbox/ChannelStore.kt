/*
 * Keeps one SessionStore per channel directory. Each store is loaded lazily from a file inside
 * that directory and cached under the directory's canonical path. A ReentrantLock guards the
 * insertion-ordered map, so `resolve` and the cache removal in `remove` do not interleave.
 * `remove` first deletes a file in the directory and drops the cached store only if that deletion
 * succeeds.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock
import org.tinylog.a.W7

/**
 * The lock and the map are created together in `init`. Every access to the map happens while the
 * lock is held.
 */
class ChannelStore : ChannelRegistry {
    private val lock: ReentrantLock
    private val entries: MutableMap<String, SessionStore>

    init {
        lock = ReentrantLock()
        entries = LinkedHashMap()
    }

    override fun resolve(desc: ChannelInstallation): SessionStore {
        // The lock is held across the load, so concurrent callers for the same directory load it
        // only once. Callers for other directories wait as well.
        lock.lock()
        try {
            val canonicalPath = desc.canonicalPath
            // The path from the descriptor is canonicalized a second time. The result is used as
            // the key for both the lookup and the insert.
            val resolved = File(canonicalPath).canonicalPath
            if (!entries.containsKey(resolved)) {
                val target = File(canonicalPath, strings[5])
                entries.put(resolved, SessionStore.factory.load(target))
            }
            // After the put above, the key is present under the same lock, so `!!` holds.
            return entries[resolved]!!
        } finally {
            lock.unlock()
        }
    }

    override fun remove(desc: ChannelInstallation) {
        val canonicalPath = desc.canonicalPath
        val installDir = File(canonicalPath, strings[1])
        // File.delete returns false when the file is missing or cannot be removed. In that case
        // the failure is logged and the cache is left unchanged. The deletion runs outside the
        // lock.
        if (!installDir.delete()) {
            val log = W7.i
            log.a(strings[3] + canonicalPath)
            return
        }
        lock.lock()
        try {
            // This uses the canonical path as the key, the same form that `resolve` stores under.
            entries.remove(canonicalPath)
        } finally {
            lock.unlock()
        }
    }

    companion object {
        private val strings: Array<String>

        // Builds the string table from two length-prefixed encoded segments.
        init {
            val stringTable = Array(6) { "" }
            var offset = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 3
            var key = 97
            var index = -1
            var lastSegment = false
            while (true) {
                index++
                stringTable[offset++] = decode(key, decodeChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = encoded[index].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                encoded = ""
                length = encoded.length
                chunkLength = 7
                key = 11
                index = -1
                lastSegment = true
            }
            strings = stringTable
        }

        private fun decodeChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 60).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val keyMask = when (i % 7) {
                    0 -> 126
                    1 -> 87
                    2 -> 87
                    3 -> 12
                    4 -> 106
                    5 -> 43
                    else -> 60
                }
                chars[i] = (chars[i].code xor (key xor keyMask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
