/*
 * Holds a name, a label and an order value as an immutable record with value-based equality and
 * hashing, and supplies the write half of its serialization. ItemSerializer collects the fields it
 * read and passes them to the secondary constructor, which fills an absent name or label with an
 * empty string and throws when order is absent. The companion builds its text table once, when the
 * class is first used, by splitting and decoding packed blocks.
 */
package com.jetbrains.toolbox.model

import c.b.Ia
import c.b.Ib
import c.b.b.Im
import c.b.bn
import c.b.c.IX
import c.b.d.J5

@Ib
class Item(private val name: String,
	private val label: String,
	@Ia("order_value")
	private val order: Int) {

    // Used by ItemSerializer; the bits of seen1 mark which fields were read
    constructor(
        seen1: Int,
        name: String?,
        label: String?,
        order: Int,
        serializationConstructorMarker: J5?
    ) : this(
        if ((seen1 and 1) != 0) name!! else "",
        if ((seen1 and 2) != 0) label!! else "",
        if ((seen1 and 4) != 0) order else throw bn(strings[2])
    )

    override fun toString(): String {
        return StringBuilder()
            .append(strings[3]).append(name)
            .append(strings[0]).append(label)
            .append(strings[1]).append(order)
            .append("")
            .toString()
    }

    override fun hashCode(): Int {
        // Folds the three fields with the multiplier 31, so two items that are equal under equals
        // also hash alike; for example, order 5 adds 5 after the two string hashes have been
        // folded.
        return (name.hashCode() * 31 + label.hashCode()) * 31 + order.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Item) {
            return false
        }
        return name == other.name && label == other.label && order == other.order
    }

    companion object {
        private val strings: Array<String> = run {
            val decoded = ArrayList<String>(10)
            unpack("", 7, 40, decoded)
            unpack("", 7, 12, decoded)
            decoded.toTypedArray()
        }

        /**
         * Reads from strings, so it relies on the table above being initialized first in the
         * companion; moving this line above strings would fail at class load.
         */
        val DEFAULT = Item("", strings[8], 10000)

        @JvmStatic
        fun write(self: Item, output: IX, serialDesc: Im) {
            // A field that is empty is skipped unless output.a(serialDesc, index) returns true;
            // the reading constructor turns a skipped name back into an empty string.
            if (self.name != "" || output.a(serialDesc, 0)) {
                output.a(serialDesc, 0, self.name)
            }

            if (self.label != "" || output.a(serialDesc, 1)) {
                output.a(serialDesc, 1, self.label)
            }

            // Order has no default, so it is written unconditionally; the reading constructor
            // throws when bit 4 is missing.
            output.a(serialDesc, 2, self.order)
        }

        // Splits a packed block into length-prefixed pieces and decodes each one
        private fun unpack(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var position = 0
            while (true) {
                out.add(decode(key, blob.substring(position, position + length)))
                position += length
                if (position >= blob.length) {
                    return
                }
                // The character after each piece gives the next piece's length as its char code;
                // for example, 7 characters, then a character with code 3, then 3 characters gives
                // two pieces.
                length = blob[position].code
                position++
            }
        }

        private fun decode(key: Int, piece: String): String {
            val chars = piece.toCharArray()
            if (chars.size < 2) {
                // A one-character piece gets an extra xor with 0x20 before the per-position masks
                // below are applied.
                chars[0] = (chars[0].code xor 0x20).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 21
                    1 -> 6
                    2 -> 91
                    3 -> 11
                    4 -> 49
                    5 -> 65
                    else -> 32
                }
                // Each character is xored with the key combined with a mask that repeats every
                // seven positions, so applying the same step twice restores the input.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
