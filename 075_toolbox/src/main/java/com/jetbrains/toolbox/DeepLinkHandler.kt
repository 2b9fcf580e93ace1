/*
 * Routes incoming URI strings: handleUri parses the text and checks its scheme. Links with the
 * expected host go to a path-specific action, and every other host goes to appContext.showMessage.
 * Path actions either pass the URI to linkHandler, launch a GuardedInvoker on CoroutineLauncher,
 * or switch a flag through actionRegistry and notify the user. All match values and messages come
 * from the companion's strings table.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7
import java.net.URI

class DeepLinkHandler(private val appContext: UpdateManager, private val linkHandler: UriHandler, private val actionRegistry: Config, private val configStore: UpdateManager2, private val notifier: Notifier) {
    fun handleUri(uri: String) {
        // A malformed URI is logged and dropped, so no handler sees it.
        val url: URI = try {
            java.net.URI(uri)
        } catch (e: Throwable) {
            W7.i.c(strings[19] + e.message)
            return
        }
        // A URI with no scheme has a null scheme, so it is rejected here as well.
        if (url.scheme != strings[7]) {
            W7.i.b(strings[16] + url.scheme)
            return
        }
        if (url.host == strings[15]) {
            if (url.path == strings[17]) {
                linkHandler.handleUri(uri)
            } else if (url.path.startsWith(strings[20])) {
                // The work runs asynchronously, and handleUri returns without waiting for it.
                CoroutineLauncher.instance.launch(GuardedInvoker(this, uri))
            } else if (url.path.startsWith(strings[9])) {
                // A path under this prefix that matches neither exact value does nothing and logs
                // nothing.
                if (url.path == strings[18]) {
                    // The state is modified before the log line and the notification.
                    actionRegistry.modifyState(EnableFlagSetter)
                    W7.i.b(strings[5])
                    notifier.showNotification(strings[13])
                } else if (url.path == strings[6]) {
                    actionRegistry.modifyState(DisableFlagSetter)
                    W7.i.b(strings[0])
                    notifier.showNotification(strings[4])
                }
            }
        } else {
            appContext.showMessage(uri)
        }
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = arrayOfNulls<String>(21).let { out ->
            val next = unpack("", 22, 45, out, 0)
            unpack("", 26, 12, out, next)
            out as Array<String>
        }

        /**
         * Decodes the length-prefixed chunks of [packed] into [out] starting at [start]
         * and returns the next free index. Each chunk after the first is preceded by its length.
         */
        private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var index = start
            var position = 0
            var length = firstLength
            while (true) {
                // Each chunk is masked and then decoded with the same key. Afterwards, position
                // points at the next chunk's length char or past the end.
                out[index++] = decode(key, mask(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) return index
                length = packed[position].code
                position++
            }
        }

        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only single-char chunks get the extra XOR with 0x2a, and longer chunks pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt cycles every 7 positions. For example, with key 45, position 8 uses
                // salt 90, giving the mask 45 xor 90 = 119.
                val salt = when (i % 7) {
                    0 -> 87
                    1 -> 90
                    2 -> 55
                    3 -> 71
                    4 -> 88
                    5 -> 62
                    else -> 42
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            // Decoded strings are interned, so equal values share one instance.
            return String(chars).intern()
        }
    }
}
