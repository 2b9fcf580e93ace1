/*
 * Defines the record for one tool entry: names, identifiers, install and detection flags, label
 * and icon reference, plus a sort order. Encoding runs through ToolItemSerializer, which opens a
 * structure and passes the element writes to the companion's write method. The companion also
 * decodes a string table when the class loads. toString and the serializer's missing-field errors
 * both read from that table. The companion also holds the single shared ToolItemFactory2.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * The custom serializer replaces the generated one. Element indices 0 to 6 follow constructor
 * order, and only channelId and detected have defaults.
 */
@Serializable(with = ToolItemSerializer::class)
data class ToolItem(
    val name: String,
    @SerialName("id") val id: String,
    @SerialName("channel_id") val channelId: String = "",
    @SerialName("is_installed") val installed: Boolean,
    @SerialName("is_detected") val detected: Boolean = false,
    val label: String,
    @SerialName("icon_url") val iconUrl: String,
) : Comparable<ToolItem> {


    companion object {

        /**
         * Writes all properties; the channel and the detection flag are skipped
         * while they hold their defaults, unless the format asks for defaults.
         */
        @JvmStatic
        fun write(
            self: ToolItem,
            output: CompositeEncoder,
            serialDesc: SerialDescriptor
        ) {

            // These indices must match the element order in ToolItemSerializer.descriptor and its
            // deserialize, or values would be stored under the wrong element names.
            output.encodeStringElement(serialDesc, 0, self.name)
            output.encodeStringElement(serialDesc, 1, self.id)
            // An empty channelId is omitted unless the format requests defaults, and deserialize
            // restores it as the empty string.
            if (self.channelId != "" || output.shouldEncodeElementDefault(serialDesc, 2)) output.encodeStringElement(
                serialDesc,
                2,
                self.channelId
            )
            output.encodeBooleanElement(serialDesc, 3, self.installed)
            if (self.detected || output.shouldEncodeElementDefault(serialDesc, 4)) output.encodeBooleanElement(
                serialDesc,
                4,
                self.detected
            )
            output.encodeStringElement(serialDesc, 5, self.label)
            output.encodeStringElement(serialDesc, 6, self.iconUrl)
        }

        /**
         * Encoded string table, decoded once when the class is loaded
         */
        internal val strings: Array<String> = run {
            /**
             * Reverses the XOR encoding of one table entry
             */
            fun decodeString(key: Int, cs: CharArray): String {
                for (index in 0 until cs.size) {
                    val code = cs[index].code
                    // The mask depends on the key and the position modulo 7; for key 4 at index 9,
                    // 9 % 7 = 2 selects 87, giving 4 xor 87 = 83.
                    val mask = key xor when (index % 7) {
                        0 -> 121
                        1 -> 73
                        2 -> 87
                        3 -> 113
                        4 -> 82
                        5 -> 29
                        else -> 126
                    }
                    cs[index] = (code xor mask).toChar()
                }
                return String(cs).intern()
            }

            fun decodeChars(s: String): CharArray {
                val cs: CharArray = s.toCharArray()
                // Single-character entries get an extra XOR with 0x7e before decodeString applies
                // the positional mask.
                if (cs.size < 2) {
                    cs[0] = (cs[0].code xor 0x7e).toChar()
                }
                return cs
            }

            // The table is stored in two parts, each decoded with its own key;
            // every entry is preceded by its length.
            var data = ""
            var length = data.length
            val table = arrayOfNulls<String>(21)
            var count = 0
            // The first entry's length comes from this initial value, not a prefix character.
            // Starting position at -1 makes the first pass begin slicing at index 0.
            var chunk = 5
            var position = -1
            var key = 4
            var secondPart = false
            while (true) {
                position++
                val part = data.substring(position, position + chunk)
                table[count++] = decodeString(key, decodeChars(part))
                position += chunk
                if (position < length) {
                    // The character here is the next entry's length, and the next pass steps past
                    // it before slicing.
                    chunk = data[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // Once the first part is used up, the loop restarts on the second part with its
                // own first length and key, and keeps filling the same table.
                data = ""
                length = data.length
                chunk = 2
                position = -1
                key = 91
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }
        /**
         * Code outside the module cannot call ToolItemFactory2's internal constructor, so it
         * reaches the factory through this shared instance.
         */
        val factory = ToolItemFactory2()
    }

    override fun compareTo(other: ToolItem): Int {
        // An installed item sorts before a non-installed one, returning -1 when only this one is
        // installed.
        return if (this.installed != other.installed)
            if (installed) -1 else 1
        else if (!installed)
            label.compareTo(other.label)
        else if (this.detected != other.detected)
            if (detected) 1 else -1
        else
            label.compareTo(other.label)
    }

    override fun toString(): String {
        // Each property is preceded by a fixed table entry, in constructor order. The final empty
        // append adds nothing.
        return StringBuilder().append(strings[20]).append(name).append(strings[7]).append(id).append(strings[17])
            .append(channelId).append(strings[15]).append(installed).append(strings[16]).append(detected)
            .append(strings[9]).append(label).append(strings[3]).append(iconUrl).append("").toString()
    }
}
