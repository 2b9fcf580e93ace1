/*
 * Serves per-channel install histories, caching one InstallHistory per install directory in a
 * concurrent map so repeated lookups share one object. Detected channels get a fresh, empty
 * history that is never cached; other channels are loaded lazily through HistoryFactory.
 * clearHistory deletes a file in the install directory and drops the cache entry only after a
 * successful delete, so the next lookup reloads from disk.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItemList
import org.tinylog.kotlin.Logger
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class CachedHistoryProvider : HistoryProvider {

    /**
     * Histories cached by channel install directory.
     */
    private val channelCache: ConcurrentHashMap<File, InstallHistory> = ConcurrentHashMap()

    override fun getHistory(channel: ChannelKey): InstallHistory =
        if(channel.isDetected) InstallHistory(channel.installDir, FeedItemList())
        else {
            val path = channel.installDir
            // computeIfAbsent runs the factory at most once per directory, even under concurrent
            // calls, so every caller gets the same instance.
            channelCache.computeIfAbsent(path, HistoryFactory(path))
        }

    override fun clearHistory(channel: ChannelKey) {
        val path = channel.installDir
        // A failed delete returns early and leaves the cached history in place, so callers keep
        // seeing the old state.
        if(!File(path, strings[3]).delete()){
            Logger.a(strings[0] + path)
            return
        }
        channel.let { channelCache.remove(path) }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // messages are stored encrypted in two parts, each with its own key
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(5)
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = '%'.code
            var offset = -1
            var key = 66
            var secondPart = false
            while (true) {
                offset++
                decoded[index++] = decodeString(key, maskString(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    // Each chunk after the first takes its length from the char just before it.
                    // Once the first data runs out, the loop restarts one time on the second data
                    // with key 9.
                    chunkLength = data[offset].code
                    continue
                }
                if (secondPart) break
                data = ""
                length = data.length
                chunkLength = '\r'.code
                offset = -1
                key = 9
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun maskString(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x59).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 63
                    1 -> 44
                    2 -> 113
                    3 -> 113
                    4 -> 66
                    5 -> 27
                    else -> 89
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
