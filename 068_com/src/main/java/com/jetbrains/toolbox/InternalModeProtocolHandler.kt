/*
 * Handles protocol URIs that switch internal mode on or off. canHandle matches the host and a path
 * prefix against entries of a string table, and handle compares the exact path with two other
 * entries. On a match it sets the internal enabled flag in the settings flow, logs, and shows a
 * translated notification. The companion object builds the table once by splitting encoded data
 * into chunks and XOR-decoding each. A path matching neither entry changes nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger
import java.net.URI

class InternalModeProtocolHandler(private val settingsManager: SettingsManager, private val notifications: Notifications) : ProtocolHandler {
    /**
     * This checks only the host and a path prefix, so handle must still compare the full path.
     */
    override fun canHandle(uri: URI) = uri.host == decodedStrings[8] && uri.path.startsWith(decodedStrings[12])
    override suspend fun handle(uri: URI) {
        if (uri.path == decodedStrings[11]) {
            // update applies the copy to the current value atomically, so concurrent edits to
            // other settings fields are not lost.
            settingsManager.settings.update { settings ->
                settings.copy(internal = settings.internal.copy(enabled = true))
            }
            Logger.info(decodedStrings[6])
            notifications.showInfoMessage(
                i18n.tr(decodedStrings[7])
            )
        } else if (uri.path == decodedStrings[4]) {
            settingsManager.settings.update { settings ->
                settings.copy(internal = settings.internal.copy(enabled = false))
            }
            Logger.info(decodedStrings[5])
            notifications.showInfoMessage(
                i18n.tr(decodedStrings[3])
            )
        }

    }

    companion object {
        // Strings are stored encoded and decoded once when the class loads.
        private val decodedStrings: Array<String?> = decodeAll()

        private fun decodeAll(): Array<String?> {
            val result = arrayOfNulls<String>(14)
            var count = 0
            var data = ""
            var key = 94
            var size = ' '.code
            var pos = -1
            var secondPart = false
            // Each chunk's length is read from the char that follows the previous chunk. When the
            // first data runs out, a second pass runs with its own key and starting length, then
            // the loop stops.
            while (true) {
                pos++
                result[count++] = decode(key, mask(data.substring(pos, pos + size)))
                pos += size
                if (pos < data.length) {
                    size = data[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                secondPart = true
                data = ""
                key = 15
                size = '\n'.code
                pos = -1
            }
            return result
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-char chunks get this extra XOR; longer chunks pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt cycles with period 7. For example, with key 94 at index 0, each char is
                // XORed with 94 xor 23 = 73.
                val salt = when (i % 7) {
                    0 -> 23
                    1 -> 51
                    2 -> 103
                    3 -> 69
                    4 -> 59
                    5 -> 120
                    else -> 29
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            // intern returns one shared instance for equal strings.
            return String(chars).intern()
        }
    }
}
