/*
 * Describes the self-update state shown to the user and derives the displayed name and version
 * from it. The companion builds a table of strings once, when the class loads, by XOR-decoding
 * chunks of character data. name reads one entry from that table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.WhatsNew

data class UpdateInfo(
    val updateAvailable: Boolean = false,
    val latestVersion: String? = null,
    val whats_new: WhatsNew? = null,
    val updateRunning: Boolean = false,
    val compatibilityIssues: List<String> = emptyList(),
    val filter: SelfUpdateFilter = SelfUpdateFilter(emptyList()),
    val currentFeedItem: RemoteFeedItem? = null
) {
    companion object {
        // Encoded strings, decoded once when the class is loaded
        private val strings: Array<String> = run {
            val strings = Array<String>(12, { "" })
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = 16
            var pos = -1
            var key = 20
            var secondPart = false
            // Each pass decodes one chunk. When the first part runs out, the loop restarts once on
            // the second part with key 34 and a first chunk length of 27, then stops.
            while (true) {
                pos++
                strings[index++] = decode(key, toChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    // Each following chunk is prefixed by its length
                    chunkLength = data[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = 27
                pos = -1
                key = 34
                secondPart = true
            }
            strings
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-character chunk is first XORed with 0x4d. Longer chunks pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 positions, so index 8 uses the same mask as index 1
                // (86).
                val mask = when (i % 7) {
                    0 -> 117
                    1 -> 86
                    2 -> 119
                    3 -> 68
                    4 -> 90
                    5 -> 11
                    else -> 77
                }
                // Each char is XORed with key xor mask.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
    val current: String = Build.version
    val name: String get()  = strings[8]
    /**
     * With updateAvailable true and latestVersion "2.1", this gives "2.1". If either condition
     * fails, it gives the running build's version.
     */
    val version: String get() = if (updateAvailable && latestVersion != null) latestVersion else current
    val nameAndVersion: String get() = "$name $version"
}
