/*
 * Handles a shown window by logging the first entry of a string table, asking UpdateManager to
 * check for updates with reason WINDOW_SHOWN, and then telling Statistics that performance
 * tracking has started. These three steps run in that order inside one suspending call. The table
 * is built once, when the companion object is first used: decode cuts a blob into length-prefixed
 * chunks and runs each through toChars and then decipher with key 33.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.Statistics
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.UpdateReason
import org.tinylog.kotlin.Logger

private class WindowShownHandler(
    private val events: UpdateManager,
    private val owner: Statistics
) {
    suspend fun onWindowShown() {
        Logger.info(messages[0])
        // The update check finishes before reportPerformanceStart, so a throw from the check means
        // the start is never reported.
        events.checkForUpdates(UpdateReason.WINDOW_SHOWN)
        owner.reportPerformanceStart()
    }

    companion object {
        private val messages = decode()

        // Splits the encrypted table into length-prefixed chunks and deciphers each one
        private fun decode(): Array<String> {
            val result = Array(3) { "" }
            var index = 0
            val blob = ""
            val length = blob.length
            var chunkLength = '\u001e'.code
            var offset = -1
            while (true) {
                offset++
                result[index++] = decipher(33, toChars(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = blob[offset].code
            }
            return result
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only chunks shorter than two characters are XORed with 0x29 here.
                chars[0] = (chars[0].code xor 0x29).toChar()
            }
            return chars
        }

        private fun decipher(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 104
                    1 -> 57
                    2 -> 123
                    3 -> 66
                    4 -> 36
                    5 -> 32
                    else -> 41
                }
                // The mask cycles through seven values by position; the key is XORed into each
                // mask.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
