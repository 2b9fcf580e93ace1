/*
 * Fetches a feed from a URL, parses it and publishes its single item to the handler's state flow
 * once a registered extension accepts it. The progress indicator is created before the fetch and
 * stopped in the finally block, so every exit path stops it. A failed fetch, a parse exception, an
 * item count other than one, or no accepting extension each logs, shows an error through the
 * notifier and returns. The companion's string table supplies the log and error text.
 */
package com.jetbrains.toolbox

import kotlin.b.sU
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

internal class DownloadTask(private val handler: UriHandler, private val url: String) :
    Lambda<Unit>(0), Function0<Unit> {
    /**
     * invoke only delegates to download, so the task can run anywhere a Function0 is expected.
     */
    override fun invoke() = download()
    fun download() {
        val r = HttpDownloader(handler.client)
        // Created before the try so the finally block stops it on every path, including early
        // returns and exceptions.
        val progressParent = handler.settings.createProgress(strings[5], TaskType.INFERIOR, true)
        try {
            // The third argument is 1024 * 1024 * 1L = 1,048,576, passed as a Long.
            val pair = r.fetchBytes(url, null, 1024 * 1024 * 1L, progressParent)
            val res = pair.first
            val body = pair.second
            // Completed returns without parsing, and NotModified throws through error(). Failure
            // logs and notifies, so only Success falls through.
            when (res) {
                is Result2.Completed -> return
                is Result2.NotModified -> error(strings[8] + res)
                is Result2.Failure -> {
                    W7.i.c(strings[3] + url + res.error)
                    handler.notifier.showError(strings[2] + res.error)
                    return
                }
                is Result2.Success -> Unit
            }
            // Only the Success branch reaches this line, so the cast holds.
            W7.i.a(strings[11] + url + strings[9] + (res as Result2.Success).description)
            // Any Throwable from parsing is caught, logged with the URL and message, and shown to
            // the user before returning.
            val feed = try {
                FeedParser(handler.repository).parseFeed(url, body)
            } catch (ex: Throwable) {
                W7.i.c(strings[0] + url + ' ' + ex.message)
                handler.notifier.showError(strings[6] + ex.message)
                return
            }
            val size = feed.feedItems.size
            W7.i.b(strings[13] + size + strings[7] + url)
            for (item in feed.feedItems) W7.i.a(item.detailedName)
            W7.i.a(strings[14] + url)
            // Exactly one item is required, so zero items or two or more abort with an error.
            if (size != 1) {
                W7.i.c(strings[4])
                handler.notifier.showError(strings[12])
                return
            }
            val itemId = sU.d(feed.feedItems)
            // The first extension whose canHandle accepts the item wins. The item goes to
            // stateFlow rather than to the extension, and the return stops later extensions from
            // being asked.
            for (extension in handler.getHandlers()) {
                if (extension.canHandle(itemId)) {
                    W7.i.b(strings[1] + itemId.detailedName)
                    handler.stateFlow.publish(itemId)
                    return
                }
            }
            // Reached only when no extension accepted the item.
            W7.i.c(strings[15] + itemId.serialized)
            handler.notifier.showError(strings[10])
        } finally {
            progressParent.stop()
        }
    }
    companion object {
        // Encrypted string table, decoded once when the class is loaded
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // Sixteen slots are filled by two unpack calls. The second call starts at the index
            // the first returned.
            val decoded = arrayOfNulls<String>(16)
            val count = unpack("", '\u001a'.code, 110, decoded, 0)
            unpack("", '\u000f'.code, 33, decoded, count)
            decoded as Array<String>
        }

        // Each chunk after the first is preceded by a char holding its length
        private fun unpack(source: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                target[count++] = decode(key, toMaskedChars(source.substring(index, index + length)))
                index += length
                if (index >= source.length) return count
                length = source[index].code
            }
        }

        /**
         * Only a one-char chunk gets the extra xor with 0x16. Longer chunks pass through
         * unchanged.
         */
        private fun toMaskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x16).toChar()
            }
            return chars
        }

        /**
         * Each char is xored with key xor salt, where the salt cycles through seven values by i %
         * 7. Interning makes equal results share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 85
                    1 -> 91
                    2 -> 13
                    3 -> 119
                    4 -> 98
                    5 -> 124
                    else -> 22
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
