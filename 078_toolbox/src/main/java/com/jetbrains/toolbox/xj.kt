/*
 * Fetches a feed from a URL, parses it and passes its only item to the first registered handler
 * that accepts it, telling the user through the handler's notifier when a step fails. A progress
 * registration taken from the handler's settings wraps the whole run and is released in finally.
 * Log and notice texts come from a sixteen-entry string table that the companion decodes by XOR.
 */
package com.jetbrains.toolbox

import kotlin.b.d
import org.tinylog.kotlin.Logger

/** Downloads the feed at [url] and hands its single item to the first handler that accepts it. */
private class FeedDownloadAction(
    private val handler: ProtocolHandler,
    private val url: String
): () -> Unit {
    companion object {
        private val strings: Array<String>

        init {
            val result = Array(16) { "" }
            var index = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 9
            var key = 114
            var offset = -1
            var lastBatch = false
            // each entry is prefixed by its length, except the first one of each batch
            while (true) {
                offset++
                result[index++] = decodeChars(key, toXorChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = encoded[offset].toInt()
                } else if (lastBatch) {
                    break
                } else {
                    // the remaining entries come from a second batch with its own key
                    encoded = ""
                    length = encoded.length
                    chunkLength = 33
                    key = 18
                    offset = -1
                    lastBatch = true
                }
            }
            strings = result
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0xe).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 15
                    1 -> 24
                    2 -> 71
                    3 -> 117
                    4 -> 3
                    5 -> 79
                    else -> 14
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

	override fun invoke() {
        val stl = ProductDescriptor.getState()
        val x = HttpDownloader(ProtocolHandler.getContext(handler))
				// Registered before the try, so the finally block can unregister it whichever
				// branch returns or throws.
				val dd = ProtocolHandler.getSettings(handler).register(strings[0], ProgressKind.INFERIOR, true)
				try {
						val wx = x.fetch(url, null, 1048576L, dd)
										val w = wx.c() as DownloadResult
										val json = wx.d() as ByteArray
						// A completed result ends quietly, not-modified is treated as an error and
						// thrown, a failure is logged and shown to the user, and only success
						// falls through to parsing.
						when (w) {
												is CompletedResult -> return
										is NotModifiedResult -> {
												throw IllegalStateException("${strings[9]}$w")
										}
												is DownloadFailure -> {
														Logger.c("${strings[11]}$url${w.reason()}")
														ProtocolHandler.getNotifier(handler).show("${strings[1]}${w.reason()}")
														return
												}
												is DownloadSuccess -> {}
										}
										Logger.a("${strings[7]}$url${strings[13]}${(w as DownloadSuccess).details()}")
										// Any Throwable from parsing is logged with the URL, shown
										// to the user and ends the run, so later steps run only on
										// a parsed result.
										val e = try {
							PayloadLoader(ProtocolHandler.getConfig(handler)).load(url, json)
									} catch (error: Throwable) {
												Logger.c("${strings[15]}$url ${error.message}")
												ProtocolHandler.getNotifier(handler).show("${strings[14]}${error.message}")
												return
										}
										val size = e.feedItems.size
										Logger.b("${strings[10]}$size${strings[6]}$url")
										// Every item is logged unless getState() returned null, in
										// which case only the first item is logged.
										for (feedItem in e.feedItems) {
							Logger.a(feedItem.toDisplayString())
														if (stl == null) {
								break
							}
						}
										Logger.a("${strings[5]}$url")
										// Exactly one item is required. A feed with zero or two
										// items is logged as an error, reported and dropped.
										if (size != 1) {
												Logger.c(strings[3])
												ProtocolHandler.getNotifier(handler).show(strings[2])
												return
										}
										val item = e.feedItems.d()
										// Handlers are tried in order, and the first whose accepts
										// returns true gets the item stored, which ends the call.
										// With a null state, only the first handler is tried.
										for (itemHandler in ProtocolHandler.getHandlers(handler)) {
														if (itemHandler.accepts(item)) {
																Logger.b("${strings[4]}${item.toDisplayString()}")
																ProtocolHandler.getStateStore(handler).store(item)
																return
														}
														if (stl == null) {
								break
							}
												}
										// Reached when no tried handler accepted the item; its
										// serialized form is logged before the user is notified.
										Logger.c("${strings[8]}${item.serialize()}")
												ProtocolHandler.getNotifier(handler).show(strings[12])
										return
				} finally {
						dd.unregister()
				}
	}
}
