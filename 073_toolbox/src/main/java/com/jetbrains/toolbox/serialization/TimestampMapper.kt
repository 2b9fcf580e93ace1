/*
 * Produces a replacement ToolboxItem from a map key and the previous item, in the shape of a
 * remapping function for Map.compute. The branch depends on the key given at construction, not on
 * mapKey. When that key equals the first string-table entry, the new item keeps the previous
 * enabled flag and defaultOpenItem. Its second argument is the current time, formatted by
 * FileUtils, when timestamped is set, and empty otherwise. In every other case, enabled becomes
 * the timestamped flag and the previous name is kept, or empty if there was no previous item.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.FileUtils
import java.time.Instant
import java.util.function.BiFunction

internal class TimestampMapper<T, U, R>(
    private val key: String,
    private val timestamped: Boolean
) : BiFunction<String, ToolboxItem?, ToolboxItem?> {
    override fun apply(mapKey: String, previous: ToolboxItem?): ToolboxItem? {
        return if (key == strings[0]) {
            ToolboxItem(
                previous?.enabled ?: false,
                if (timestamped) FileUtils.getDateFormatter()
                    .format(Instant.now()) else "", previous?.defaultOpenItem
            )
        } else ToolboxItem(
            timestamped,
            previous?.getName() ?: "", previous?.defaultOpenItem
        )
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        private val strings: Array<String>

        // Decodes the string table from its encoded chunks.
        init {
            // Fills a three-entry table from one block with key 32. Each chunk after the first
            // takes its length from the char code preceding it.
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val encoded = ""
            var chunkLength = 6
            var offset = -1
            while (true) {
                offset++
                decoded[count++] = decode(32, unmask(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= encoded.length) break
                chunkLength = encoded[offset].code
            }
            strings = decoded as Array<String>
        }

        /**
         * Changes only a one-character chunk, by XOR with 0x1a.
         */
        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1a).toChar()
            }
            return chars
        }

        /**
         * XORs each char with key XOR a mask chosen by index mod 7, then interns the string.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 44
                    1 -> 82
                    2 -> 67
                    3 -> 108
                    4 -> 56
                    5 -> 39
                    else -> 26
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
