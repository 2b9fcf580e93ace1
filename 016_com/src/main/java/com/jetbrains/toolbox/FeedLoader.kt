/*
 * Downloads one feed channel per configured key in parallel under a progress task, and merges
 * their feed and patch items into one FeedResult. load collects the merged flow into a map keyed
 * by feedId, then swaps it into sourcesByKey. fetchSource falls back to the previous sourcesByKey
 * when a download throws, and a shared Flag records this so load can choose its closing subtitle.
 * The task is disposed on success and on failure.
 */
package com.jetbrains.toolbox

import b.a.C8
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class FeedLoader(
    val context: CertificateVerifier,
    private val keys: List<String>,
    private val storage: AppContext,
    private val dispatcher: ProgressFactory
) {
    /**
     * Results of the last load that completed; stays unchanged when a load throws.
     */
    private var sourcesByKey: Map<String, FeedChannel> = emptyMap()

    suspend fun load(isInitial: Boolean): FeedResult {
        val downloader = HttpDownloader(storage)
        // First loads show an indeterminate task; later reloads use the inferior mode.
        val handle: TaskHandle = dispatcher.addTask(
            strings[7],
            if (isInitial) ProgressMode.INDETERMINATE else ProgressMode.INFERIOR
        )
        // Set to true by any fetchSource that caught a download error.
        val ok = Flag()
        val result = try {
            val loaded = mutableMapOf<String, FeedChannel>()
            createFlow(handle, downloader, ok)
                .flowOn(C8.b())
                .collect(MapCollector(loaded))
            // Assigned only after the whole flow finishes, because fetchSource reads the old map
            // for fallbacks during collection.
            sourcesByKey = loaded
            val feedItems = mutableListOf<EntryPath>()
            // Items follow the map's insertion order, which is the order channels arrived, not the
            // order of keys.
            for (channel in sourcesByKey.values) {
                feedItems.addAll(channel.feed.feedItems)
            }
            val patchItems = mutableListOf<AppSettingsKeys>()
            for (channel in sourcesByKey.values) {
                patchItems.addAll(channel.feed.patchItems)
            }
            FeedResult(feedItems, patchItems)
        } catch (e: Throwable) {
            if (!ok.value) {
                handle.setSubtitle(strings[0])
            }
            handle.dispose()
            throw e
        }
        if (!ok.value) {
            handle.setSubtitle(strings[4])
        }
        handle.dispose()
        return result
    }

    /**
     * flatMapMerge runs the per-key flows concurrently; with no keys, load returns empty lists.
     */
    private fun createFlow(
        handle: TaskHandle,
        downloader: HttpDownloader,
        ok: Flag
    ): Flow<FeedChannel> =
        keys.asFlow().flatMapMerge { key ->
            fetchSource(
                key,
                handle,
                downloader,
                ok
            )
        }

    internal suspend fun fetchSource(
        key: String,
        handle: TaskHandle,
        downloader: HttpDownloader,
        ok: Flag
    ): Flow<FeedChannel> =
        flow {
            val channel = try {
                downloader.download(key, handle)
            } catch (e: Exception) {
                // fall back to the previously loaded source
                ok.value = true
                // The lookup uses the download key while MapCollector stores by feedId; with no
                // entry, the exception ends the whole load.
                sourcesByKey[key] ?: throw e
            }
            emit(channel)
        }

    companion object {

        // Decodes the obfuscated string table.
        private val strings: Array<String> = run {
            val result = Array(8) { "" }
            var idx = 0
            var raw = ""
            var length = raw.length
            var step = 54
            var offset = -1
            var key = 82
            var secondPart = false
            while (true) {
                offset++
                val part = raw.substring(offset, offset + step)
                result[idx++] = decodeString(key, toXorChars(part))
                offset += step
                if (offset < length) {
                    step = raw[offset].code
                    continue
                }
                if (secondPart) break
                raw = ""
                length = raw.length
                step = 10
                offset = -1
                key = 124
                secondPart = true
            }
            result
        }

        private fun toXorChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 100).toChar()
            }
            return chars
        }

        /**
         * XORs each char with the key combined with a value that repeats every seven positions,
         * changing the array in place.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mod = i % 7
                val offset = when (mod) {
                    0 -> 65
                    1 -> 22
                    2 -> 35
                    3 -> 47
                    4 -> 73
                    5 -> 9
                    else -> 100
                }
                chars[i] = (chars[i].code xor (key xor offset)).toChar()
            }
            return String(chars).intern()
        }
    }
}
