/*
 * Downloads a bundle from a URL and publishes its single feed item through the handler's state
 * subject when a registered handler accepts it. invoke forwards here, so the task runs as a
 * no-argument callback. A progress task opened before the fetch is finished in the finally block,
 * so it closes on every exit, including early returns and exceptions. Failures are both logged and
 * sent to the handler's logger, with messages from a string table decoded in the companion object.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class RemoteSyncTask(
    private val deepLinkHandler: DeepLinkHandler2,
    private val url: String
) : Function0<Unit> {
    override fun invoke() {
        syncFromRemote()
    }

    fun syncFromRemote() {
        val socket = HttpFetcher(DeepLinkHandler2.getDispatcher(deepLinkHandler))
        val hp = DeepLinkHandler2.getStore(deepLinkHandler).startTask(strings.get(9), ProgressType.INFERIOR, true)

        try {
            // The download is limited to 1048576 bytes, which is 1 MiB.
            val (result, bytes) = socket.fetchCoroutine(url, null, 1048576, hp)
            when (result) {
                is Cancelled -> { }
                is NotModifiedResult -> error(strings.get(12) + result)
                is ErrorResult -> {
                    W7.i.c(strings.get(13) + url + result.reason())
                    DeepLinkHandler2.getLogger(deepLinkHandler).report(strings.get(3) + result.reason())
                }
                is SuccessResult -> {
                    W7.i.a(strings.get(7) + url + strings.get(6) + result.details())
                    // If decoding throws, the failure is logged and reported, then the return
                    // still runs finally.
                    val productInfos = try {
                        ArchiveDecoder(DeepLinkHandler2.getConfig(deepLinkHandler)).decodeBundle(url, bytes)
                    } catch (exception: Throwable) {
                        W7.i.c(strings.get(10) + url + " " + exception.message)
                        DeepLinkHandler2.getLogger(deepLinkHandler).report(strings.get(1) + exception.message)
                        return
                    }
                    val productInfoCount = productInfos.feedItems.size
                    W7.i.b(strings.get(0) + productInfoCount + strings.get(8) + url)
                    for (productInfo in productInfos.feedItems) {
                        W7.i.a(productInfo.fullName)
                    }
                    W7.i.a(strings.get(11) + url)
                    // Zero items and several items are handled alike: a warning and a report, with
                    // nothing published.
                    if (productInfoCount != 1) {
                        W7.i.c(strings.get(14))
                        DeepLinkHandler2.getLogger(deepLinkHandler).report(strings.get(15))
                    } else {
                        val productInfo = productInfos.feedItems.first()
                        // Handlers are tried in order, and the first that accepts ends the task,
                        // so an item is published at most once.
                        for (sessionHandler in DeepLinkHandler2.getHandlers(deepLinkHandler)) {
                            if (sessionHandler.accepts(productInfo)) {
                                W7.i.b(strings.get(4) + productInfo.fullName)
                                DeepLinkHandler2.getStateSubject(deepLinkHandler).publish(productInfo)
                                return
                            }
                        }
                        // Reached only when no handler accepted the item.
                        W7.i.c(strings.get(5) + productInfo.signedRequest)
                        DeepLinkHandler2.getLogger(deepLinkHandler).report(strings.get(2))
                    }
                }
            }
        } finally {
            hp.finish()
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from length-prefixed, xor-encoded chunks.
        private fun decodeStrings(): Array<String> {
            val colors = Array(16) { "" }
            var count = 0
            // The chunk layout matches the other decoders, but here it has its own keys and 16
            // slots.
            for ((seeds, key, firstLength) in listOf(Triple("", 38, 6), Triple("", 42, 41))) {
                var capacity = firstLength
                var offset = -1
                while (true) {
                    offset++
                    colors[count++] = decode(key, prepare(seeds.substring(offset, offset + capacity)))
                    offset += capacity
                    if (offset >= seeds.length) {
                        break
                    }
                    capacity = seeds[offset].toInt()
                }
            }
            return colors
        }

        private fun prepare(chunk: String): CharArray {
            val cash = chunk.toCharArray()
            if (cash.size < 2) {
                // One-char chunks get an extra xor first.
                cash[0] = (cash[0].toInt() xor 0x6a).toChar()
            }
            return cash
        }

        private fun decode(key: Int, cash: CharArray): String {
            for (msgcount in cash.indices) {
                val harina = when (msgcount % 7) {
                    0 -> 16
                    1 -> 33
                    2 -> 94
                    3 -> 7
                    4 -> 88
                    5 -> 12
                    else -> 106
                }
                // Each char is xored with the key combined with a seven-step cycling value.
                cash[msgcount] = (cash[msgcount].toInt() xor (key xor harina)).toChar()
            }
            return String(cash).intern()
        }
    }
}
