/*
 * Wraps a list of EntryListItem values in a serializable data class with its own equality, hashing
 * and text form. The companion fills a shared string table once, when the class loads. The
 * decoding constructor and toString both read entries from that table. writeSelf writes the list
 * under element index 0 with a list serializer built on EntryListItemSerializer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import c.b.MissingFieldException
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.ArrayListSerializer
import c.b.d.SerializationConstructorMarker

@Serializable
data class EntryList(private val items: List<EntryListItem>) {
    /**
     * Decoding constructor: bit 0 of seen1 tells whether element 0 was read. If that bit is clear,
     * it throws MissingFieldException, named by table entry 2, before any instance exists. For
     * example, seen1 = 1 or 3 passes items on, while seen1 = 0 or 2 throws.
     */
    constructor(
        seen1: Int,
        items: List<EntryListItem>?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(
        if ((seen1 and 1) == 0) throw MissingFieldException(strings[2]) else items as List<EntryListItem>
    )

    companion object {
        // Assigned once in init and then only read by index: the constructor uses entry 2 and
        // toString uses entry 5.
        private val strings: Array<String>

        init {
            // Decodes the string table in two runs, each with its own key and first chunk length
            val table = arrayOfNulls<String>(6)
            // Index of the next free slot in table; each decoded chunk fills one slot and moves it
            // on by one.
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 6
            var key = 54
            var offset = -1
            var secondRun = false
            while (true) {
                // Skips the length character, or the virtual one at -1 on the first pass. With
                // chunk 6 and offset -1, this reads characters 0 to 5 and then leaves offset at 6.
                offset++
                table[count++] = decrypt(key, toKeyChars(data.substring(offset, offset + chunk)))
                offset += chunk
                if (offset < length) {
                    // The character after a chunk is not text: its char code gives the length of
                    // the next chunk.
                    chunk = data[offset].code
                    continue
                }
                // When the first data runs out, the loop restarts on the second data with key 65
                // and first chunk length 4; when the second runs out, it stops.
                if (secondRun) break
                secondRun = true
                data = ""
                length = data.length
                chunk = 4
                key = 65
                offset = -1
            }
            @Suppress("UNCHECKED_CAST")
            val decoded = table as Array<String>
            strings = decoded
        }

        @JvmStatic
        fun writeSelf(self: EntryList, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.a(serialDesc, 0, ArrayListSerializer(EntryListItemSerializer), self.items)
        }

        // Only a chunk shorter than two characters is changed, by XORing its character with 0x32;
        // longer chunks pass through as they are.
        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x32).toChar()
            }
            return chars
        }

        // Each character is XORed with key XOR a salt chosen by position modulo 7. For example,
        // index 8 gives 8 % 7 = 1, so the salt is 81, and with key 54 the mask is 54 xor 81 = 103.
        // The result is interned, so equal strings share one instance.
        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 12
                    1 -> 81
                    2 -> 119
                    3 -> 44
                    4 -> 96
                    5 -> 59
                    else -> 50
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        // Builds table entry 5, then the list's own toString, then an empty suffix.
        return StringBuilder().append(strings[5]).append(items).append("").toString()
    }

    override fun hashCode(): Int {
        // items is declared non-null, so the result is always the list's hash, which agrees with
        // equals.
        return items?.hashCode() ?: 0
    }

    /**
     * Equality depends only on items, so two instances are equal when their lists hold equal
     * elements in the same order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EntryList) return false
        val that = other
        return items == that.items
    }
}
