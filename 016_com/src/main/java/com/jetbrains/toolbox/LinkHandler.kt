/*
 * Turns incoming URIs and open requests into background tasks. handleUri reads one query
 * parameter, named by a table entry, logs it and launches a PackageDownloadTask with this handler
 * and the value. post launches an ItemOpenTask for a ConfigBuilder without any checks. The
 * constructor dependencies are kept as private fields, and getStates exposes the event store for
 * subscription.
 */
package com.jetbrains.toolbox

import com.shared.common.core.model.ConfigBuilder
import java.net.URI
import org.tinylog.a.W8

class LinkHandler(
    private val paths: CertificateVerifier,
    private val platform: SettingsManager,
    private val config: ProgressTracker,
    private val plugins: List<Plugin>,
    private val notifier: Notifier
) {
    /**
     * Private, so outside code reaches it only through the subscribable view returned by
     * getStates.
     */
    private val store: EventBus<ProductDescriptor> = EventBus()

    fun getStates() = store.asSubscribable()

    fun handleUri(uri: String) {
        // The URI constructor throws for a malformed string, and that exception reaches the
        // caller. A missing parameter yields null, so nothing is logged or launched.
        val idNameValue = FileUtils.parseQuery(URI(uri))[strings[7]]
        idNameValue?.let {
            W8.i.b(strings[8] + idNameValue)
            TaskLauncher.launch(PackageDownloadTask(this, idNameValue))
        }
    }

    fun post(itemOpen: ConfigBuilder) {
        // Each call launches a new task, even for repeated or identical items.
        TaskLauncher.launch(ItemOpenTask(this, itemOpen))
    }

    companion object {
        private val strings: Array<String>

        // Decodes the obfuscated string table in two passes with different keys.
        init {
            // Nine slots, filled by the same two-pass run-length scheme as the other tables, with
            // first run length 10 and key 94.
            val decoded = arrayOfNulls<String>(9)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 10
            var pos = -1
            var key = 94
            var lastPass = false
            while (true) {
                pos++
                decoded[count++] = decode(key, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastPass) break
                data = ""
                length = data.length
                chunk = 3
                pos = -1
                key = 110
                lastPass = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character runs are changed here, XORed with 0x49.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x49).toChar()
            }
            return chars
        }

        /**
         * Masks repeat every 7 positions and are combined with the key, so index 0 uses key xor
         * 27.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 27
                    1 -> 30
                    2 -> 93
                    3 -> 34
                    4 -> 116
                    5 -> 65
                    else -> 73
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
