/*
 * Hands out a channel's history storage and removes it again. Channels that are not detected get
 * one cached HistoryFile per directory, created lazily by StorageFactory in a concurrent map.
 * Detected channels get a new, uncached HistoryFile with an empty History on every call. Deleting
 * removes the history file on disk and normally drops the cached entry, so the next getStorage
 * reopens the file from disk.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.History
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

class ChannelStorageManager : ChannelStore {

    /**
     * The map is keyed by the channel's file. ConcurrentHashMap.computeIfAbsent applies the
     * factory at most once for a key that is absent.
     */
    private val channelStores = ConcurrentHashMap<File, HistoryFile>()

    override fun getStorage(channel: ChannelInfo): HistoryFile {
        // Detected channels never reach the cache, so edits to the returned History are not handed
        // back by a later getStorage call.
        if (channel.isDetected) return HistoryFile(channel.file, History())
        val directory = channel.file
        return channelStores.computeIfAbsent(directory, StorageFactory(directory))
    }

    override fun deleteStorage(channel: ChannelInfo) {
        val directory = channel.file
        // This value is read before the delete attempt and only decides whether a failed delete
        // still clears the cache entry.
        val guard = ApplicationStrings.current()
        val historyFile = File(directory, strings[3])
        // File.delete also returns false when the file is already absent, so a missing file takes
        // this branch too.
        if (!historyFile.delete()) {
            Logger.a("${strings[4]}$directory")
            // When the delete failed and current() returned null, the cached HistoryFile stays in
            // place and getStorage keeps returning it. With a non-null value the entry is dropped
            // anyway.
            if (guard == null) {
                return
            }
        }

        channelStores.remove(directory)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(5)
            var count = 0
            var blob = ""
            var key = 107
            var length = 7
            var index = -1
            var onSecondBlob = false
            while (true) {
                index++
                result[count++] = decodeString(key, toXorChars(blob.substring(index, index + length)))
                index += length
                if (index < blob.length) {
                    length = blob[index].code
                } else if (onSecondBlob) {
                    break
                } else {
                    // The remaining strings come from a second block with its own key.
                    onSecondBlob = true
                    blob = ""
                    key = 49
                    length = 13
                    index = -1
                }
            }
            result as Array<String>
        }

        // Single-character strings get an extra XOR before decoding.
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 63).toChar()
            return chars
        }

        // XOR-decodes the characters in place with a key that rotates every seven characters.
        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            while (true) {
                if (index >= chars.size) {
                    val s = String(chars)
                    return s.intern()
                }
                // With key 107, index 0 uses 107 xor 62 = 85. The second block's key 49 gives 49
                // xor 62 = 15 at the same index.
                val mask = when (index % 7) {
                    0 -> 62
                    1 -> 8
                    2 -> 72
                    3 -> 39
                    4 -> 36
                    5 -> 103
                    else -> 63
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}
