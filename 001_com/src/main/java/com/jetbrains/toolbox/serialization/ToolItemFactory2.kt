/*
 * Builds ToolItem values from an installed tool or from a local app descriptor, and exposes the
 * serializer ToolItem uses. Both builders form the item name from an identifier, a separator taken
 * from the companion's string table, and a distinguishing value. Both then resolve the icon
 * through the shared DataUrlCache instance. The private companion is initialized with the class,
 * so the table exists before any instance is built.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.DataUrlCache
import com.jetbrains.toolbox.InstalledTool
import kotlinx.serialization.KSerializer

class ToolItemFactory2 internal constructor() {
    private companion object {

        /**
         * Encoded string table, decoded once when the class is loaded
         */
        private val strings: Array<String> = run {
            /**
             * Reverses the XOR encoding of one table entry
             */
            fun decodeString(key: Int, cs: CharArray): String {
                for (index in 0 until cs.size) {
                    val code = cs[index].code
                    val mask = key xor when (index % 7) {
                        0 -> 3
                        1 -> 112
                        2 -> 75
                        3 -> 72
                        4 -> 23
                        5 -> 107
                        else -> 99
                    }
                    cs[index] = (code xor mask).toChar()
                }
                return String(cs).intern()
            }

            fun decodeChars(s: String): CharArray {
                val cs: CharArray = s.toCharArray()
                if (cs.size < 2) {
                    cs[0] = (cs[0].code xor 0x63).toChar()
                }
                return cs
            }

            // The table is stored in two parts, each decoded with its own key;
            // every entry is preceded by its length.
            var data = ""
            var length = data.length
            val table = arrayOfNulls<String>(6)
            var count = 0
            // The layout is the same length-prefixed, two-part one as ToolItem's table, but with
            // its own first length, keys and position masks.
            var chunk = 10
            var position = -1
            var key = 64
            var secondPart = false
            while (true) {
                position++
                val part = data.substring(position, position + chunk)
                table[count++] = decodeString(key, decodeChars(part))
                position += chunk
                if (position < length) {
                    chunk = data[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = data.length
                chunk = 2
                position = -1
                key = 88
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }
    }

    /**
     * Marks the item installed and copies its detection flag and channel name. The name field
     * joins settings.id with the channel version, and the id field takes the tool's name. An empty
     * customName keeps settings.nameWithVersion as the label.
     */
    fun createFromItem(baseItem: InstalledTool, customName: String) =
        ToolItem(
            "${baseItem.settings.id}${strings[3]}${baseItem.channel.version}",
            baseItem.name,
            baseItem.channelName,
            true,
            baseItem.isDetected,
            if (customName.isNotEmpty()) customName else baseItem.settings.nameWithVersion,
            DataUrlCache.instance.parseDataUrl(baseItem.settings.iconUrl),
        )

    /**
     * Produces a non-installed entry whose empty channel and false detection flag come from
     * constructor defaults. The name field ends in baseItem.hashCode(), so it follows whatever
     * that hash returns.
     */
    fun createFromLocal(baseItem: AppDescriptor, customName: String = "") =
        ToolItem(
            "${baseItem.id}${strings[4]}${baseItem.hashCode()}",
            baseItem.id,
            installed = false,
            label = if (customName.isNotEmpty()) customName else baseItem.nameWithVersion,
            iconUrl = DataUrlCache.instance.parseDataUrl(baseItem.iconUrl),
        )

    fun serializer(): KSerializer<ToolItem> {
        return ToolItemSerializer
    }
}
