/*
 * Hands out one BuildHistory per channel directory, caching those opened from a store file inside
 * the directory, and clears a channel by deleting that file.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.History
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

class ChannelHistoryProvider: HistoryProvider {
    private val historiesByFile: ConcurrentHashMap<File, BuildHistory> = ConcurrentHashMap()

    override fun getHistory(channel: Channel): BuildHistory =
        if (channel.detected()) {
            BuildHistory(channel.dir, History())
        } else {
            val channelDirectory: File = channel.dir
            // computeIfAbsent on a ConcurrentHashMap opens the store at most once per directory,
            // even under concurrent calls.
            historiesByFile.computeIfAbsent(channelDirectory) {
                BuildHistory.openStore(File(channelDirectory, strings[3]))
            }
        }

    override fun clearHistory(channel: Channel) {
        val channelDirectory = channel.dir
        val historyFile = File(channelDirectory, strings[3])
        // The cache entry is dropped only after a successful delete, so the next getHistory opens
        // the store again. Otherwise the cached history stays in use.
        if (historyFile.delete()) {
            historiesByFile.remove(channelDirectory)
        } else {
            Logger.a(strings[1] + channelDirectory)
        }
    }

    private companion object {
        @Suppress("kotlin:S1192")
        private val strings: Array<String> = arrayOf(
            "3-G\u0010É©\b", " E,", "(\u00060[;\u0015E\bU\u0004\u0018*N\u0012\b\u00000\u0011P\u0018YQ\u001dƩ\u0019\t_*\u001c\u001b\u0005\u000e:M^\u0013A", "\u0018.\u001cM\u0014~\u0015\u001e>^\u0011@\u001cMJ;\u001b؝\u0002H\u001b\u001eμ"
        )
    }
}
