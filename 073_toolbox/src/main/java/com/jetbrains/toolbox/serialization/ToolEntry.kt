/*
 * Defines a serializable record for one tool, in installed or not-installed form, with a sort
 * order over such records. Two factory methods build entries from a BuildInfo or a FeedItem. Both
 * resolve the icon through DataUrlCache and take part of the key from a string table. The
 * companion builds that table once, when it is initialized, by XOR-decoding chunks of text.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.BuildInfo
import com.jetbrains.toolbox.DataUrlCache
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ToolEntry(
    val key: String,
    @SerialName("id")
    val itemId: String,
    @SerialName("channel_id")
    val channelId: String = "",
    @SerialName("is_installed")
    val installed: Boolean,
    @SerialName("is_detected")
    val detected: Boolean = false,
    val name: String,
    @SerialName("icon_url")
    val iconUrl: String,
) : Comparable<ToolEntry> {

    /**
     * Installed entries sort before uninstalled ones; for example, an installed entry compared
     * with an uninstalled one returns -1.
     */
    override fun compareTo(other: ToolEntry): Int = when {
        this.installed != other.installed -> when {
            installed -> -1
            else -> 1
        }

        // Reached only when both entries share the same installed flag, so here both are
        // uninstalled and only the name decides.
        !installed -> name.compareTo(other.name)

        // Both entries are installed here, so non-detected entries sort ahead of detected ones
        // before names are compared.
        detected != other.detected -> when {
            detected -> 1
            else -> -1
        }

        else -> name.compareTo(other.name)
    }

    companion object ToolEntryFactory {
        // Encoded string table, decoded when the companion is initialized
        private val strings: Array<String?> = decodeStrings()

        /**
         * A non-empty customName replaces nameWithVersion; installed is always true here.
         */
        fun fromItem(baseItem: BuildInfo, customName: String) = ToolEntry(
            key = (baseItem.item.appId + strings[3] + baseItem.channel.id),
            itemId = baseItem.itemName,
            channelId = baseItem.channelId,
            installed = true,
            detected = baseItem.isDetected,
            name = when {
                customName.isNotEmpty() -> customName
                else -> baseItem.item.nameWithVersion
            },
            iconUrl = DataUrlCache.instance.decodeAndCache(baseItem.item.iconUrl)
        )


        /**
         * The key ends with the item's hashCode; channelId and detected keep their defaults.
         */
        fun fromLocalItem(
            baseItem: FeedItem,
            customName: String = ""
        ) = ToolEntry(
            key = (baseItem.appId + strings[5] + baseItem.hashCode()),
            itemId = baseItem.appId,
            installed = false,
            name = when {
                customName.isNotEmpty() -> customName
                else -> baseItem.nameWithVersion
            },
            iconUrl = DataUrlCache.instance.decodeAndCache(baseItem.iconUrl)
        )

        // Reads chunks from two encoded parts; each chunk's length is the char that follows the previous chunk
        private fun decodeStrings(): Array<String?> {
            val table = arrayOfNulls<String>(6)
            var index = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 10
            var key = 12
            var position = -1
            var secondPart = false
            // Each pass stores one chunk at the next table slot. The char after a chunk gives the
            // next chunk's length. When the first part runs out, the loop restarts on the second
            // part with length 8 and key 47, and it stops when the second part runs out.
            while (true) {
                position++
                table[index++] = decode(key, toChars(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = encoded[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                encoded = ""
                length = encoded.length
                chunkLength = 8
                key = 47
                position = -1
                secondPart = true
            }
            return table
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // A one-char chunk gets one more XOR with 0xb on its only char.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xb).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 chars, and each char is XORed with key xor mask; for
                // example, index 8 gives 8 % 7 = 1, so mask 46, and with key 12 the XOR value is
                // 12 xor 46 = 34.
                val mask = when (index % 7) {
                    0 -> 30
                    1 -> 46
                    2 -> 9
                    3 -> 5
                    4 -> 103
                    5 -> 86
                    else -> 11
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance of the decoded string.
            return String(chars).intern()
        }
    }
}
