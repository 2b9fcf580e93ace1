/*
 * Pairs a FeedItem2 with a Long id as a value type that is compared and hashed on both fields. The
 * mask constructor needs bit 0 for item and bit 1 for itemId, and it throws bn with a table
 * message for the first one missing. writeSelf writes item at index 0 through
 * FeedItemSerializer2.instance and itemId at index 1. The companion's string table also supplies
 * the fixed text that toString places around the two fields.
 */
package com.jetbrains.toolbox.model

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij

@Gq
data class FeedItemRef(
    private val item: FeedItem2,

    private val itemId: Long
) {
    constructor(
        seen1: Int,
        @Gp("feed_item") item: FeedItem2?,
        itemId: Long,
        serializationConstructorMarker: Ij?
    ) : this(
        if ((seen1 and 1) == 0) throw bn(strings[4]) else item!!,
        if ((seen1 and 2) == 0) throw bn(strings[3]) else itemId
    )

    companion object FeedItemRefCompanion {
        @JvmStatic
        fun writeSelf(self: FeedItemRef, output: Hb, serialDesc: GB) {
            // The nested item goes through FeedItemSerializer2.instance, while the Long at index 1
            // is passed directly.
            output.a(serialDesc, 0, FeedItemSerializer2.instance, self.item)
            output.a(serialDesc, 1, self.itemId)
        }

        private val strings = decodeStrings()

        // Builds the string table from two sources of length-prefixed chunks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(8)
            // Eight slots in total; the second source starts at the count the first returns.
            val count = decodeChunks("", 10, 70, result, 0)
            decodeChunks("", 7, 6, result, count)
            return result as Array<String>
        }

        // The first chunk has the given length; every later chunk is preceded by a char holding its length.
        private fun decodeChunks(encoded: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                into[count++] = decode(key, encoded.substring(pos, pos + length))
                pos += length
                // Returns once pos reaches the end; the value is the index after the last stored
                // string.
                if (pos >= encoded.length) return count
                length = encoded[pos].code
                pos++
            }
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-char text is xored once here and again by the positional mask.
                chars[0] = (chars[0].code xor 0x2b).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 99
                    1 -> 94
                    2 -> 44
                    3 -> 81
                    4 -> 81
                    5 -> 38
                    else -> 43
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(strings[2])
        // item is appended through its own toString.
        sb.append(item)
        sb.append(strings[6])
        sb.append(itemId)
        sb.append("")
        return sb.toString()
    }

    override fun hashCode(): Int {
        var result = 0
        // Standard 31-based combination; with an item hash of 1 and an itemId hash of 2, the
        // result is 31 * 1 + 2 = 33.
        result = result * 31 + item.hashCode()
        result = result * 31 + itemId.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FeedItemRef) return false
        var that = other
        if (!(item == that.item)) return false
        // The ids are compared by value, so two refs with equal items and the same id are equal.
        if (!(itemId == that.itemId)) return false

        return true
    }
}
