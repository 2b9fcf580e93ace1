/*
 * Keeps one HistoryStore per channel directory, creating it on first request and reusing it
 * afterwards, with a ReentrantLock guarding the map. getChannelCache keys entries by canonical
 * path, so ChannelLocations that name the same directory through different paths share one store.
 * delete2 deletes a file in the channel directory and then, unless it returns early, evicts the
 * map entry so that the next getChannelCache builds a fresh store.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7
import java.io.File
import java.util.concurrent.locks.ReentrantLock

class ChannelCacheRegistry : ActionRunner {
    private val lock = ReentrantLock()
    private val entries = mutableMapOf<String, HistoryStore>()

    /**
     * Because getOrPut runs under the lock, two threads asking for the same directory get one
     * store between them, not two.
     */
    override fun getChannelCache(location: ChannelLocation): HistoryStore {
        lock.lock()
        try {
            val directory = location.getCanonicalDirectory()
            // Canonicalizing again keeps this key consistent with delete2, which removes entries
            // by getCanonicalDirectory().
            val canonicalPath = File(directory).canonicalPath
            return this.entries.getOrPut(canonicalPath) { HistoryStore.b(File(directory, strings[0])) }
        } finally {
            lock.unlock()
        }
    }

    override fun delete2(location: ChannelLocation) {
        val state = AppItem.state
        val directory = location.getCanonicalDirectory()
        // A failed delete is logged; when AppItem.state is non-null the method then returns
        // without evicting, so the cached store stays in the map.
        if (!File(directory, strings[1]).delete()) {
            W7.i.a(strings[5] + directory)
            if (state != null) {
                return
            }
        }
        // The file deletion happens outside the lock, and only the map update is guarded.
        lock.lock()
        try {
            this.entries.remove(directory)
        } finally {
            lock.unlock()
        }
    }

    companion object {
        // Unpacks the length-prefixed, XOR-masked string table.
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(6)
            var count = 0
            var packed = ""
            var length = packed.length
            var chunk = 13
            var offset = -1
            var key = 82
            var secondPart = false
            while (true) {
                offset++
                table[count++] = decodeChars(key, prepareChars(packed.substring(offset, offset + chunk)))
                offset += chunk
                if (offset < length) {
                    chunk = packed[offset].code
                    continue
                }
                if (secondPart) break
                packed = ""
                length = packed.length
                chunk = 3
                offset = -1
                key = 106
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x49).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 34
                    1 -> 43
                    2 -> 114
                    3 -> 103
                    4 -> 69
                    5 -> 20
                    else -> 73
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
