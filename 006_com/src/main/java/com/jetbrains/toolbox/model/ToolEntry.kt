/*
 * Models a tool shown in a list as a serializable record, and orders such records for display.
 * Entries come from one of two factories: an installed item gives an installed entry with its
 * detection flag and channel, while a feed item gives an uninstalled one with an empty channel.
 * Both factories build the entry's name from ids joined by a string from a table that the
 * companion fills once, when it is initialised.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.InstalledItem
import com.jetbrains.toolbox.ItemFormats
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized field names come from the SerialName annotations, and channelId and detected fall
 * back to empty and false when absent.
 */
@Serializable
data class ToolEntry(
        val name: String,
        @SerialName("id") val id: String,
        @SerialName("channel_id") val channelId: String = "",
        @SerialName("is_installed") val installed: Boolean,
        @SerialName("is_detected") private val detected: Boolean = false,
        val label: String,
        @SerialName("icon_url") private val iconUrl: String
): Comparable<ToolEntry> {

    /**
     * Sorts first by installed before not installed, then for installed entries by undetected
     * before detected, then by label. For example, an installed entry compared with an uninstalled
     * one returns -1 whatever the labels.
     */
    override fun compareTo(other: ToolEntry): Int {
        if (installed != other.installed) {
            return if (installed) { -1 }  else { 1 }
        }

        // If not installed, order based on label
        if (!installed) {
            return label.compareTo(other.label)
        }

        // Among installed entries, undetected ones come before detected ones
        if (detected != other.detected) {
            return if (detected) { 1 } else { -1 }
        }

        return label.compareTo(other.label)
    }

    companion object {
        // Separator strings, decoded from the embedded table when the class is initialised
        private val strings: Array<String?> = decodeStrings()

        fun createFromItem(baseItem: InstalledItem, customName: String): ToolEntry {
            // The composite string goes into the name parameter, while the item's own id fills id.
            val id = baseItem.feedItem().id() + strings[2] + baseItem.installation().id()
            return ToolEntry(id, baseItem.id(), baseItem.channelId(), true, baseItem.IsDetected(),
                if (customName.isNotEmpty()) customName else baseItem.feedItem().name(),
                ItemFormats.Companion.iconUrl(baseItem.feedItem().icon()))
        }

        fun createFromLocalItem(baseItem: FeedItem2, customName: String = ""): ToolEntry {
            // Appends the feed item's hash code after its id and a table string, and the result
            // fills name.
            val id = baseItem.id() + strings[1] + baseItem.hashCode()
            return ToolEntry(id, baseItem.id(), "", false, false,
                    if (customName.isNotEmpty()) customName else baseItem.name(),
                    ItemFormats.Companion.iconUrl(baseItem.icon()))
        }

        // The table holds length-prefixed segments in two passes, each pass with its own key
        private fun decodeStrings(): Array<String?> {
            val table = arrayOfNulls<String>(6)
            var count = 0
            var data = ""
            var key = 122
            var segmentLength = 8
            var offset = 0
            var secondPass = false
            while (true) {
                // Each segment is decoded with the current pass's key; after it, the char at the
                // new offset gives the next segment's length and is then skipped.
                table[count++] = decode(key, mask(data.substring(offset, offset + segmentLength)))
                offset += segmentLength
                if (offset < data.length) {
                    segmentLength = data[offset].code
                    offset++
                    continue
                }
                // The end of the first pass resets data, key and length for the second pass, and
                // the end of the second pass stops the loop, so count covers both passes.
                if (secondPass) {
                    break
                }
                data = ""
                key = 66
                segmentLength = 10
                offset = 0
                secondPass = true
            }
            return table
        }

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only a one-char value is XORed with 0x71 here, before decode applies its own
                // XOR; longer values pass through unchanged.
                chars[0] = (chars[0].code xor 0x71).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The salt cycles with period 7, so index 8 uses salt 47 and its char becomes char
                // xor (key xor 47).
                val salt = when (index % 7) {
                    0 -> 58
                    1 -> 47
                    2 -> 55
                    3 -> 5
                    4 -> 1
                    5 -> 13
                    else -> 113
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
