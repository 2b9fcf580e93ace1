/*
 * Fetches the update feed of each channel through one shared HttpClient and merges the results
 * into an UpdateCatalog. load opens a progress task, builds one loader per channel through
 * loadEntries and loadOne, and passes their output to a ResultCollector that fills an ordered map.
 * It keeps that map in results, then concatenates the feed items and the patch items of every
 * envelope. The task is unregistered on both success and failure, but its description is set only
 * while the BooleanHolder reads false.
 */
package com.jetbrains.toolbox

import b.a.C7
import b.a.b.D_
import b.a.b.Eb

class UpdateLoader(val configValue: CertificateVerifier, private val channels: List<String>, private val context: UpdateContext, private val progressFactory: ProgressFactory) {

    /**
     * This starts empty and is replaced on each successful load; a failed load keeps the previous
     * map.
     */
    private var results: Map<String, FeedEnvelope> = emptyMap()

    suspend fun load(updatesByPatch: Boolean): UpdateCatalog {

        val httpClient = HttpClient(context)

        // Both branches use the same title, and only the progress kind depends on updatesByPatch.
        val task = if(updatesByPatch) {
            progressFactory.createTask(strings[6], ProgressKind.INDETERMINATE)
        } else {
            progressFactory.createTask(strings[6], ProgressKind.INFERIOR)
        }

        // The same holder goes to every channel loader, and load reads it afterwards to decide
        // whether to set the description.
        var mainThread = BooleanHolder()

        val catalog = try {
            // A LinkedHashMap keeps insertion order, so the merged lists follow the order in which
            // ResultCollector adds entries.
            val collected = LinkedHashMap<String, FeedEnvelope>()
            var deferreds: D_<FeedEnvelope> = Eb.a(loadEntries(task, httpClient, mainThread), C7.b())
            deferreds.a(ResultCollector(collected))
            // The field holds this same map instance.
            results = collected

            var feedItems: MutableList<Item> = mutableListOf()
            // Feed items from every envelope come first; the patch items are then gathered in a
            // second pass in the same order.
            for(r in results.values) {
                feedItems.addAll(r.feed.feedItems)
            }

            var patchItems: MutableList<AppInfoLite> = mutableListOf()
            for(r in results.values) {
                patchItems.addAll(r.feed.patchItems)
            }

            UpdateCatalog(feedItems, patchItems)
        } catch(e: Throwable) {
            if(!mainThread.get()) {
                task.setDescription(strings[1])
            }
            task.unregister()
            throw e
        }

        // The success path uses a different description from the failure path at 204.
        if(!mainThread.get()) {
            task.setDescription(strings[2])
        }
        task.unregister()

        return catalog
    }

    /**
     * Maps each entry of channels through loadOne, with all loaders sharing the task, client and
     * flag.
     */
    private fun loadEntries(task: ExecutionContext, httpClient: HttpClient, mainThread: BooleanHolder): D_<FeedEnvelope> =
        Eb.a(Eb.a(channels)) { channel: String -> loadOne(channel, task, httpClient, mainThread) }

    /**
     * Resolves the channel's feed URL through configValue, then emits exactly one FeedEnvelope
     * that wraps the fetched updates.
     */
    private suspend fun loadOne(channelId: String, task: ExecutionContext, httpClient: HttpClient, mainThread: BooleanHolder): D_<FeedEnvelope> = Eb.a {
        val url = configValue.getFeedUrl(channelId)
        emit(FeedEnvelope(httpClient.getUpdates(url)))
    }

    companion object {
        private val strings = buildStrings()
    }

}

// Decodes the obfuscated string table: two packed sources, each a run of length-prefixed chunks.
private fun buildStrings(): Array<String> {
    // Eight slots are filled. Chunks start at length 5 under mask 123, and the second source uses
    // 9 and 36.
    val strings = arrayOfNulls<String>(8)
    var k = 0
    var key = ""
    var j = key.length
    var xorOffset = 5
    var maskOffset = 123
    var secondPart = false
    var i = -1

    while(true) {
        i++
        strings[k++] = xor(unmask(key.substring(i, i + xorOffset)), maskOffset)
        i += xorOffset
        if(i < j) {
            xorOffset = key[i].toInt()
        } else if(!secondPart) {
            secondPart = true
            key = ""
            j = key.length
            xorOffset = 9
            maskOffset = 36
            i = -1
        } else {
            break
        }
    }

    @Suppress("UNCHECKED_CAST")
    return strings as Array<String>
}

private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    if(chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x72).toChar()
    }
    return chars
}

private fun xor(chars: CharArray, secondaryKeyFraction: Int): String {
    for (index in chars.indices) {
        val primaryKey = chars[index]
        // For index 4 the value is 121, so under mask 123 the XOR value is 2.
        val secondaryKey = when (index % 7) {
            0 -> 9
            1 -> 19
            2 -> 62
            3 -> 48
            4 -> 121
            5 -> 43
            else -> 114
        }
        val kf = secondaryKeyFraction xor secondaryKey
        chars[index] = (primaryKey.toInt() xor kf).toChar()
    }
    return String(chars).intern()
}
