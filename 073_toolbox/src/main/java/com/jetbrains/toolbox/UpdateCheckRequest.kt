/*
 * UpdateCheckRequest is a serializable Message that carries update-check options, and its
 * currentVersion comes from a string table. The companion builds that table when the class
 * initializes. It walks the length-prefixed segments of two blobs in turn and decodes each segment
 * with its blob's key. copyWithRunning rebuilds a request with only forceRefresh replaced.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.Payload
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateCheckRequest(
    val includePrerelease: Boolean = false,
    val channelId: String? = null,
    val source: Payload? = null,
    private val forceRefresh: Boolean = false,
    @SerialName("compatibility_issues") private val compatibilityIssues: List<String> = emptyList(),
    @SerialName("filter_options") private val filterOptions: ItemList = ItemList(emptyList())
) : Message() {
    /**
     * This reads slot 8 of the table, which the companion fills before any instance exists.
     */
    @SerialName("current_version")
    val currentVersion = strings[8]

    /**
     * The argument goes into the forceRefresh position, so every other constructor value carries
     * over.
     */
    fun copyWithRunning(running: Boolean): UpdateCheckRequest {
        return UpdateCheckRequest(includePrerelease, channelId, source, running, compatibilityIssues, filterOptions)
    }

    companion object {
        // String table, stored XOR-encrypted in two length-prefixed blobs and decoded once at class load
        private val strings: Array<String> = decodeStrings()

        /**
         * The first segment of each blob has a preset length. Each later segment's length is the
         * char just after the previous segment. Every decoded segment fills the next of the 13
         * slots.
         */
        private fun decodeStrings(): Array<String> {
            val table = Array(13) { "" }
            var count = 0
            var blob = ""
            var key = 53
            var partLength = 0x10
            var offset = -1
            var lastBlob = false
            while (true) {
                offset++
                table[count++] = decode(key, toChars(blob.substring(offset, offset + partLength)))
                offset += partLength
                if (offset < blob.length) {
                    partLength = blob[offset].code
                    continue
                }
                // When the first blob runs out, the second is loaded with key 49 and a first
                // length of 0x13. When the second runs out, the loop ends.
                if (lastBlob) {
                    break
                }
                blob = ""
                key = 49
                partLength = 0x13
                // Offset restarts at -1 so that the increment at the loop top lands on index 0.
                offset = -1
                lastBlob = true
            }
            return table
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character segments get this extra XOR with 0x54.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x54).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 95
                    1 -> 98
                    2 -> 54
                    3 -> 10
                    4 -> 86
                    5 -> 100
                    else -> 84
                }
                // With key 53, index 0 is XORed with 53 xor 95 = 106, and the mask pattern repeats
                // every seven positions.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
