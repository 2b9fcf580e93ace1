/*
 * Downloads application feeds for a list of names and merges them into one FeedBundle, reporting
 * progress through a download task created by the policy settings. resolve builds a flow over the
 * names with createFlow and collects each FeedEnvelope into an insertion-ordered map. It then
 * flattens the feeds and modules of the chosen envelopes. One Outcome object is passed into the
 * flow's lambdas and read afterwards to choose the task's closing message. The task is stopped on
 * both the success and the failure path.
 */
package com.jetbrains.toolbox

import b.a.C7
import b.a.b.D_
import b.a.b.Eb

class ModuleResolver(
    val settings: SignatureVerifier,
    private val names: List<String>,
    private val repository: Config,
    private val policy: Settings,
) {
    /**
     * Replaced as a whole by each resolve call; it starts empty and afterwards holds the map from
     * the latest collection.
     */
    private var resolvedByName: Map<String, FeedEnvelope> = emptyMap()

    suspend fun resolve(m: Boolean): FeedBundle {
        val state: IntArray? = AppItem.getState()
        val task = HttpDownloader(repository)
        // m selects an indeterminate progress display; otherwise the inferior mode is used.
        val downloadTask = policy.createTask(
            strings[6],
            if (m) ProgressMode.INDETERMINATE else ProgressMode.INFERIOR,
        )
        val outcome = Outcome()
        val bundle: FeedBundle
        try {
            // A linked map keeps insertion order, so take(1) below picks the first envelope the
            // collector stored.
            val map = linkedMapOf<String, FeedEnvelope>()
            val flow = Eb.a(createFlow(downloadTask, task, outcome), C7.b())
            // The collector writes into map, and the map is then published as resolvedByName.
            flow.a(FeedEnvelopeCollector(map))
            resolvedByName = map
            // Without a state only the first envelope is taken.
            val envelopes = if (state == null) resolvedByName.values.take(1) else resolvedByName.values
            val combinedFeeds = envelopes.flatMap { it.feed.feeds() }
            val moduleDetails = envelopes.flatMap { it.feed.modules() }
            bundle = FeedBundle(combinedFeeds, moduleDetails)
        } catch (throwable: Throwable) {
            // The message is set only when the outcome was not marked successful, and the original
            // throwable is rethrown after the task stops.
            if (!outcome.successful) {
                downloadTask.setMessage(strings[0])
            }
            downloadTask.stop()
            throw throwable
        }
        // A run that finishes without throwing can still be unsuccessful, and it gets a different
        // message from the one on the throwing path.
        if (!outcome.successful) {
            downloadTask.setMessage(strings[7])
        }
        downloadTask.stop()
        return bundle
    }

    /**
     * Passes the names and an ApplicationFeedFlatMapLambda carrying this resolver, the task, the
     * downloader and the shared outcome; the remaining arguments are fixed.
     */
    private fun createFlow(downloadTask: DownloadTask, task: HttpDownloader, oc: Outcome): D_<FeedEnvelope> {
        return Eb.a(
            Eb.a(
                names,
            ),
            0,
            ApplicationFeedFlatMapLambda(
                this,
                downloadTask,
                task,
                oc,
                null,
            ),
            1,
            null,
        )
    }

    /**
     * Builds a flow for the single name s from an ApplicationFeedDownloadLambda that gets this
     * resolver, the downloader, the task and the shared outcome.
     */
    internal suspend fun collectForName(
        s: String,
        downloadTask: DownloadTask,
        task: HttpDownloader,
        oc: Outcome,
    ): D_<FeedEnvelope> {
        return Eb.a(
            ApplicationFeedDownloadLambda(
                this,
                s,
                task,
                downloadTask,
                oc,
                null,
            ),
        )
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the two encrypted string tables into one array.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(8)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = '6'.code
            var position = -1
            var seed = 36
            var lastPart = false
            while (true) {
                position++
                result[count++] = decode(seed, unmask(data.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    chunk = data[position].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = data.length
                chunk = '\t'.code
                position = -1
                seed = 62
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1e).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with seed XOR a key that cycles every seven positions, so index
         * 9 uses 9 % 7 = 2 and key 110.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 9
                    1 -> 17
                    2 -> 110
                    3 -> 127
                    4 -> 46
                    5 -> 53
                    else -> 30
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
