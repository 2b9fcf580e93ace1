/*
 * Holds one listed tool entry that can be serialized, sorts entries for display, and builds them
 * through two factories. One factory builds an installed entry from an InstalledTool and the other
 * builds an uninstalled entry from a ToolboxItem. Both use a non-empty custom name in place of the
 * display name and pass the icon through DataUrlCache.cache. Their keys join the item id with
 * entries from a string table that the companion decodes once, when it is initialised.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.DataUrlCache
import com.jetbrains.toolbox.InstalledTool
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ItemData(
    val uniqueKey: String,
    @SerialName("id") val id: String,
    @SerialName("channel_id") val channelId: String = "",
    @SerialName("is_installed") val installed: Boolean,
    @SerialName("is_detected") private val detected: Boolean = false,
    val displayName: String,
    @SerialName("icon_url") private val iconUrl: String
) : Comparable<ItemData> {
    /**
     * Installed entries sort first; among installed ones, undetected come before detected; any
     * other tie falls back to displayName. For example, installed and detected against installed
     * and undetected returns 1.
     */
    override fun compareTo(other: ItemData): Int {
        return if (installed != other.installed) {
            if (installed) -1 else 1
        } else if (!installed) { // neither installed
            displayName.compareTo(other.displayName)
        } else { // both installed
            if (detected != other.detected) {
                if (detected) 1 else -1
            } else {
                displayName.compareTo(other.displayName)
            }
        }
    }

    public companion object ItemDataFactory {
        // Per-position masks used by the encoded string table
        private val MASKS = intArrayOf(101, 10, 74, 39, 78, 83, 48)
        /**
         * Filled while the companion initialises, so it must stay declared after MASKS, which
         * decode reads.
         */
        private val strings: Array<String?> = readStrings()

        fun createItem(baseItem: InstalledTool, customName: String): ItemData {
            // Key is built from the base item id, table entry 0 and the channel id.
            return ItemData(
                "${baseItem.baseItem.id}${strings[0]}${baseItem.channel.id}",
                baseItem.name,
                baseItem.channelId,
                true,
                baseItem.isDetectedFlag,
                if (customName.isNotEmpty()) customName else baseItem.baseItem.displayName,
                DataUrlCache.cache(baseItem.baseItem.icon)
            )
        }

        fun createItem(baseItem: ToolboxItem, customName: String = ""): ItemData {
            // Key uses table entry 3 and the item's hashCode; channelId stays empty and detected
            // stays false.
            return ItemData(
                "${baseItem.id}${strings[3]}${baseItem.hashCode()}",
                baseItem.id,
                installed = false,
                displayName = if (customName.isNotEmpty()) customName else baseItem.displayName,
                iconUrl = DataUrlCache.cache(baseItem.icon)
            )
        }

        // Builds the string table from two encoded blobs, each a sequence of length-prefixed chunks
        private fun readStrings(): Array<String?> {
            // Six slots; the second blob continues at the index where the first one stopped.
            val table = arrayOfNulls<String>(6)
            val count = readBlob("", 2, 40, table, 0)
            readBlob("", 8, 26, table, count)
            return table
        }

        /**
         * Only the first chunk's length is passed in; each later chunk is preceded by one char
         * whose code is its length. Returns the next free table index.
         */
        private fun readBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                table[count++] = decode(key, blob.substring(pos, pos + length))
                pos += length
                if (pos >= blob.length) return count
                length = blob[pos].code
                pos++
            }
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x30).toChar()
            }
            for (index in chars.indices) {
                // Masks repeat every 7 positions; with key 40, index 8 is XORed with 40 xor 10 =
                // 34.
                chars[index] = (chars[index].code xor (key xor MASKS[index % 7])).toChar()
            }
            return String(chars).intern()
        }
    }

}
