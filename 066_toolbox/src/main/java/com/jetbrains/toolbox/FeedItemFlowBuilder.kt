/*
 * Builds the stream of feed items for one URL. It loads the item and, when the loader asks for
 * includes, first emits the items of every include, running the include flows concurrently. It
 * then hands this same collector to owner.processMode if the item's properties hold the entry
 * named by strings[2]. Finally it emits the loaded item itself, so the parent comes after its
 * includes and mode output. The string table is public because that lookup needs its third entry.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapMerge

@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun FlowCollector<FeedItem>.feedItemFlow(
    owner: ApplicationFeedDownloader,
    url: String,
    label: String,
    bh: DownloadOptions,
    key: FeedKey,
    cache: FeedCache
) {
    // A null result from loadFeedItem ends collection at once with nothing emitted; otherwise the
    // pair is split into the item and its include flag.
    val (feedItem, processIncludes) = owner.loadFeedItem(url, label, bh, key, cache)
        ?: return

    if (processIncludes == ProcessIncludes.YES) {
        // flatMapMerge collects several include flows at once, up to its default concurrency, so
        // items from different includes may interleave; emitAll returns only after all of them
        // finish.
        emitAll(
            feedItem.content().includes().asFlow()
                .flatMapMerge { FeedItemMapContinuation.map(owner, it, bh, key, cache) }
        )

        val mode = feedItem
            .content()
            .properties()
            .find(FeedItemFlowBuilderStrings.strings[2])
        // processMode receives this collector, so anything it emits lands between the include
        // items and the parent item.
        if (mode != null) owner.processMode(this, mode, key, bh, cache)
    }

    emit(feedItem)
}

internal object FeedItemFlowBuilderStrings {
    @JvmStatic
    val strings: Array<String> = run {
        val result = arrayOfNulls<String>(3)
        var count = 0
        val s = ""
        val len: Int = s.length
        var chunk = '/'.code
        var xi = -1
        // Each entry is prefixed by its length; the first length is fixed.
        while (true) {
            xi++
            result[count++] = decrypt(52, s.substring(xi, xi + chunk).toXorKey())
            xi += chunk
            if (xi >= len) break
            chunk = s[xi].code
        }
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
    }

    private fun String.toXorKey(): CharArray {
        val chars = this.toCharArray()
        // A one-character slice is XORed with 89 first.
        if (chars.count() < 2) chars[0] = (chars[0].code xor 89).toChar()
        return chars
    }

    @JvmStatic
    private fun decrypt(key: Int, encrypted: CharArray): String {
        for (ci in 0 until encrypted.count()) {
            val field = when (ci % 7) {
                0 -> 52
                1 -> 18
                2 -> 5
                3 -> 119
                4 -> 108
                5 -> 110
                else -> 89
            }
            val k = key xor field
            val xored = encrypted[ci].code xor k
            encrypted[ci] = xored.toChar()
        }
        return String(encrypted).intern()
    }
}
