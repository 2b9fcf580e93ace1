/*
 * Holds a nullable list of LaunchRecord values as a serializable class with value equality, plus a
 * static writer that ItemListSerializer calls. The four-argument constructor is the
 * deserialization path: it takes the seen bit mask and accepts the list only when bit 0 is set.
 * The companion fills a string table once at class load by XOR-unmasking segments of two blocks.
 * toString and the missing-field error both read from that table.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Ij

@Gq
class ItemList2 {
    private val items: List<LaunchRecord>?

    constructor(items: List<LaunchRecord>) {
        this.items = items
    }

    /**
     * Bit 0 of seen1 marks that items was read; when it is clear the constructor throws bn instead
     * of building a partial object.
     */
    constructor(seen1: Int, items: List<LaunchRecord>?, serializationConstructorMarker: Ij?) {
        if ((seen1 and 1) == 0) {
            throw bn(strings[1])
        }
        this.items = items
    }

    override fun toString(): String {
        return strings[3] + this.items + ""
    }
    
    override fun hashCode(): Int {
        // Null items hash to 0, consistent with equals treating two null lists as equal.
        return this.items?.hashCode() ?: 0
    }
    
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        return if (other is ItemList2 && items == other.items) {
            true
        } else {
            false
        }
    }
    
    companion object {
        private val strings: Array<String>
        
        init {
            // The second block writes into the six-slot table starting at the index the first call
            // returned.
            val decoded = arrayOfNulls<String>(6)
            val count = decodeBlock("", '\n', 49, decoded, 0)
            decodeBlock("", '\u0006', 90, decoded, count)
            strings = decoded as Array<String>
        }

        @JvmField
        val companionInstance = ItemListCompanion2(null)

        @JvmStatic
        fun writeSelf(self: ItemList2, output: Hb, desc: GB) {
            // Writes items as element 0 of desc through a list serializer over
            // CacheEntrySerializer; no other element is written.
            output.a(desc, 0, Hj(CacheEntrySerializer), self.items)
        }

        /**
         * Decodes the length-prefixed segments of [block] into [target], starting at [start].
         * Returns the next free index of [target].
         */
        private fun decodeBlock(block: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
            var next = start
            var length = firstLength.code
            var cursor = -1
            while (true) {
                // cursor starts at -1 so the first segment begins at 0; later the increment skips
                // the length char. For a first length of 3, chars 0..2 are read, cursor becomes 3,
                // char 3 gives the next length, and the next segment starts at 4.
                cursor++
                target[next++] = decode(key, toMaskedChars(block.substring(cursor, cursor + length)))
                cursor += length
                if (cursor >= block.length) {
                    return next
                }
                length = block[cursor].code
            }
        }

        private fun toMaskedChars(segment: String): CharArray {
            val chars = segment.toCharArray()
            // A one-char segment gets an extra XOR with 0x4d before the per-position mask below.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions and each char is XORed with key xor mask; for
                // example, index 8 uses 86 because 8 % 7 = 1.
                val mask = when (index % 7) {
                    0 -> 113
                    1 -> 86
                    2 -> 80
                    3 -> 32
                    4 -> 98
                    5 -> 52
                    else -> 77
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
