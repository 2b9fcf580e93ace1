/*
 * Holds one toolbox entry as a serializable record whose JSON field names come from the SerialName
 * annotations, and orders entries for display. The companion builds entries either from an
 * InstalledItem, which yields an installed entry tied to a channel, or from a PluginDescriptor,
 * which yields an entry that is not installed. Icons go through DataUrlCache in both cases. A
 * small string table is filled once when the companion loads, and createItem splices its entries 2
 * and 4 into the generated name.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import com.jetbrains.toolbox.DataUrlCache
import com.jetbrains.toolbox.InstalledItem

@Serializable
data class ToolboxItem(
    val name: String,
    @SerialName("id")
    val id: String,
    @SerialName("channel_id")
    val channelId: String = "",
    @SerialName("is_installed")
    val installed: Boolean,
    @SerialName("is_detected")
    val detected: Boolean = false,
    val displayName: String,
    @SerialName("icon_url")
    val iconUrl: String
) : Comparable<ToolboxItem> {
    /**
     * Installed entries sort first: installed A against uninstalled B gives -1. Among installed
     * entries, undetected ones come before detected ones. Ties, and all uninstalled entries, fall
     * back to displayName order.
     */
    override fun compareTo(other: ToolboxItem): Int {
        return if (installed == other.installed) {
            if (!installed) displayName.compareTo(other.displayName) else {
                if (detected == other.detected) {
                    displayName.compareTo(other.displayName)
                } else {
                    if (detected) 1 else -1
                }
            }
        } else {
            if (installed) -1 else 1
        }
    }

    companion object ToolboxItemFactory {
        private val strings: Array<String?> = loadStrings()

        fun createItem(baseItem: InstalledItem, customName: String): ToolboxItem {
            // The name is built as idField, then table entry 2, then the channel name.
            val nameBuilder: StringBuilder = StringBuilder().append(baseItem.item.idField).append(strings[2])
            val channelName: String = baseItem.channel.name
            return ToolboxItem(
                name = nameBuilder.append(channelName).toString(),
                id = baseItem.name,
                channelId = baseItem.channelPath,
                installed = true,
                detected = baseItem.isInstalling,
                displayName = if (customName.isNotEmpty()) customName else baseItem.item.nameAndVersion,
                iconUrl = DataUrlCache.cacheDataUrl(baseItem.item.iconUrl)
            )
        }

        fun createItem(baseItem: PluginDescriptor, customName: String = ""): ToolboxItem {
            val itemId: String = baseItem.idField
            return ToolboxItem(
                name = itemId + strings[4] + baseItem.hashCode(),
                id = baseItem.idField,
                installed = false,
                detected = false,
                displayName = if (customName.isNotEmpty()) customName else baseItem.nameAndVersion,
                iconUrl = DataUrlCache.cacheDataUrl(baseItem.iconUrl)
            )
        }

        // The string table is kept encoded and decoded once when the class is loaded.
        private fun loadStrings(): Array<String?> {
            val table = arrayOfNulls<String>(6)
            // The second call starts writing at the index the first call returned, so both runs
            // fill one contiguous six-slot table.
            val count = readSegments("", 8, 119, table, 0)
            readSegments("", 2, 77, table, count)
            return table
        }

        // Each segment is followed by a char holding the length of the next one.
        private fun readSegments(blob: String, firstLength: Int, key: Int, table: Array<String?>, offset: Int): Int {
            var count = offset
            var length = firstLength
            var start = 0
            while (true) {
                table[count++] = decode(key, maskShort(blob.substring(start, start + length)))
                val next = start + length
                if (next >= blob.length) {
                    return count
                }
                // The code of the separator char becomes the next segment's length. Setting start
                // to next + 1 then skips that separator.
                length = blob[next].code
                start = next + 1
            }
        }

        private fun maskShort(segment: String): CharArray {
            val chars = segment.toCharArray()
            // Only a one-char segment gets this extra XOR before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x61).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The salt repeats every seven positions, and each char is XORed with key xor
                // salt.
                val salt = when (index % 7) {
                    0 -> 33
                    1 -> 19
                    2 -> 44
                    3 -> 116
                    4 -> 103
                    5 -> 37
                    else -> 97
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
