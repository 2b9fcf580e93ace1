/*
 * Rewrites item files for the feeds whenever channel settings, own settings or the application
 * manager report a change. Each event calls processFeeds, which logs a decoded message and passes
 * feeds from modelProvider to processFeedState. That method drops channel-locked, unavailable and
 * disabled feeds and hands the current item of the rest to itemFileWriter. The subscriptions are
 * made in init, after the constructor properties are assigned.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.FeedState

import org.tinylog.kotlin.Logger

class ShellLaunchersHost(
    private val modelProvider: ModelProvider,
    private val itemFileWriter: ItemFileWriter,
    channelSettings: FileSettingsStore,
    selfSettings: SettingsManager,
    applicationManager: DefaultUrlHandler
) {
    init {
        channelSettings.getChangeEvents().subscribe { processFeeds() }
        selfSettings.getChangeEvents().subscribe { processFeeds() }
        applicationManager.getChangeEvents().subscribe { processFeeds() }
    }

    private fun processFeeds() {
        // The cache is read once before the loop, so the break applies to every pass alike: with
        // feeds [locked A, ready B] and a cache present, A is skipped and the loop ends before B
        // is written.
        val cache = Guard.getStringCache()
        Logger.info(strings[2])
        for (state in modelProvider.getState().getFeeds()) {
            processFeedState(state)
            // Stops after the first feed when a cache is present
            if (cache != null) {
                break
            }
        }
    }

    private fun processFeedState(state: FeedState) {
        if (state.isChannelLocked()) {
            return
        }
        if (state.isUnavailable()) {
            return
        }
        if (state.isDisabled()) {
            return
        }
        this.itemFileWriter.writeItemFiles(state.getCurrentItem())
    }

    private companion object {
        private val strings: Array<String>

        init {
            val result = Array(6) { "" }
            // The second call continues at the index the first returned, filling the remaining
            // slots of the six with a different key and first chunk length.
            val next = decodeInto(result, 0, "", 18, 43)
            decodeInto(result, next, "", 5, 92)
            strings = result
        }

        // Each chunk of the encoded literal is preceded by a char holding its length
        private fun decodeInto(target: Array<String>, startIndex: Int, encoded: String, firstChunkLength: Int, key: Int): Int {
            var index = startIndex
            var chunkLength = firstChunkLength
            var offset = -1
            while (true) {
                offset++
                target[index++] = decode(key, prepare(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= encoded.length) {
                    return index
                }
                chunkLength = encoded[offset].code
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 7).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 56
                    1 -> 27
                    2 -> 98
                    3 -> 18
                    4 -> 73
                    5 -> 21
                    else -> 7
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
