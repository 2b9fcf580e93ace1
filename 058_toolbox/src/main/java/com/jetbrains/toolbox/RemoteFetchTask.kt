/*
 * Downloads a bundle from a URL into reserved storage and dispatches its single feed item through
 * the handler. An HttpDownloader built over handler.paths writes into a reserved destination, and
 * the code then branches on the type of the response status. Only a RemoteResponse whose parsed
 * snapshot has exactly one item, and whose item some provider accepts, is dispatched. Download
 * errors, parse failures, wrong item counts and unaccepted items are logged and reported through
 * handler.notifier. The destination is finished in a finally block.
 */
package com.jetbrains.toolbox

import kotlin.b.sU
import org.tinylog.a.W7

internal class RemoteFetchTask(
    private val handler: UriHandler,
    private val url: String,
) : () -> Unit {
    override fun invoke() {
        val httpClient = HttpDownloader(handler.paths)
        val destination = handler.storage.reserve(strings[13], FileVisibility.INFERIOR, true)

        try {
            // The fourth argument is 1024 * 1024, which is 1,048,576. It is computed as a Long.
            val response = httpClient.download(url, null, 1024L * 1024, destination)
            val status = response.c()
            val payload = response.d()

            // EmptyResponse returns without logging. ErrorResponse throws an IllegalStateException
            // through error(), and the finally block still runs.
            when (status) {
                is EmptyResponse -> return
                is ErrorResponse -> error(strings[1] + status)
                is DownloadError -> {
                    W7.i.c(strings[5] + url + status.reason)
                    handler.notifier.report(strings[8] + status.reason)
                    return
                }
                is RemoteResponse -> {
                    W7.i.a(strings[6] + url + strings[7] + status.details)
                    // Any throwable from parsing is logged with its message and reported, and then
                    // the task returns. A null message is concatenated as the text null.
                    val snapshot = try {
                        BundleReader(handler.settings).parseBundle(url, payload)
                    } catch (error: Throwable) {
                        val reason = error.message
                        W7.i.c(strings[15] + url + " " + reason)
                        handler.notifier.report(strings[11] + reason)
                        return
                    }

                    val bundles = snapshot.feedItems
                    val bundlesCount = bundles.size

                    W7.i.b(strings[4] + bundlesCount + strings[14] + url)
                    bundles.forEach { bundle ->
                        W7.i.a(bundle.describe())
                    }
                    W7.i.a(strings[3] + url)
                    // Zero items and several items are both rejected. For example, a count of 2
                    // fails this check, so a warning is logged and the notifier gets a report.
                    if (bundlesCount != 1) {
                        W7.i.c(strings[9])
                        handler.notifier.report(strings[0])
                        return
                    }

                    val target = sU.d(snapshot.feedItems)
                    // Providers only decide whether to dispatch. When the first provider passes,
                    // the target goes to handler.handlers, not to that provider.
                    for (provider in handler.providers) {
                        if (provider.test(target)) {
                            W7.i.b(strings[10] + target.describe())
                            handler.handlers.dispatch(target)
                            return
                        }
                    }

                    // Reached only when no provider's test accepted the target.
                    W7.i.c(strings[12] + target.serialized)
                    handler.notifier.report(strings[2])
                    return
                }
            }
        } finally {
            // Runs on every return and on any exception thrown inside the try, including the
            // error() branch.
            destination.finish()
        }
    }

    companion object {
        // Packed string table: length-prefixed entries in two segments, each with its own key
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(16)
            var count = 0
            // Two segments, each with its own key, fill one sixteen-slot table in sequence.
            for ((data, firstLength, key) in listOf(Triple("", 52, 43), Triple("", 23, 113))) {
                var length = firstLength
                var pos = 0
                while (true) {
                    table[count++] = decode(key, unmask(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) break
                    length = data[pos++].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x13).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 103
                    1 -> 60
                    2 -> 36
                    3 -> 121
                    4 -> 30
                    5 -> 55
                    else -> 19
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
