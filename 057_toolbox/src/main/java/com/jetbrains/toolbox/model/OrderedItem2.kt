/*
 * Holds a named item that is ranked, compared and hashed only by its integer order, with the name
 * used just for display and serialization. The four-argument constructor rebuilds an item from
 * decoded fields and rejects input missing either field. The companion's write encodes the two
 * fields in descriptor order. The companion also holds a string table that is unscrambled once at
 * class load, and an EMPTY item.
 */
package com.jetbrains.toolbox.model

import c.b.MissingFieldException
import c.b.SerialName
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.SerializationConstructorMarker

@Serializable
class OrderedItem2(
    val name: String,
    @SerialName("order_value") val order: Int
) : Comparable<OrderedItem2> {
    /**
     * Bit 1 of seen1 means the name was decoded and bit 2 means the order was; a clear bit throws
     * MissingFieldException. For example, seen1 = 1 passes the name but throws for the order.
     */
    constructor(
        seen1: Int,
        name: String?,
        order: Int,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(
        if ((seen1 and 1) == 0) throw MissingFieldException(strings[7]) else name!!,
        if ((seen1 and 2) == 0) throw MissingFieldException(strings[5]) else order
    )

    val isPositive: Boolean
        get() = order > 0

    /**
     * Orders items by ascending order value; the name plays no part.
     */
    override fun compareTo(other: OrderedItem2): Int {
        return order - other.order
    }

    /**
     * Two items with different names but the same order are equal, which matches hashCode using
     * only order.
     */
    override fun equals(other: Any?): Boolean {
        return other is OrderedItem2 && order == other.order
    }

    override fun hashCode(): Int {
        return Integer.hashCode(order)
    }

    /**
     * Renders a fixed prefix from the string table followed by the name; the order is not shown.
     */
    override fun toString(): String {
        return strings[6] + name
    }

    internal companion object {
        // String table, unscrambled once when the class is initialized
        private val strings: Array<String> = run {
            val table = Array(8) { "" }
            var count = 0
            var source = ""
            var sourceLength = source.length
            var chunkLength = 4
            var position = -1
            var key = 24
            var secondPass = false
            // Each chunk's length is read from the character just after the previous chunk. When
            // the first source runs out, the loop switches once to a second source with a new key
            // and length, then stops.
            while (true) {
                position++
                table[count++] = unscramble(key, toScrambledChars(source.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < sourceLength) {
                    chunkLength = source[position].code
                } else if (!secondPass) {
                    source = ""
                    sourceLength = source.length
                    chunkLength = 14
                    position = -1
                    key = 78
                    secondPass = true
                } else {
                    break
                }
            }
            table
        }

        val EMPTY: OrderedItem2

        @JvmStatic
        fun write(order: OrderedItem2, output: CompositeEncoder, desc: SerialDescriptor) {
            output.encodeStringElement(desc, 0, order.name)
            output.encodeIntElement(desc, 1, order.order)
        }

        init {
            // The largest Int as order makes compareTo place EMPTY after any item whose order is
            // zero or positive.
            EMPTY = OrderedItem2("", Integer.MAX_VALUE)
        }

        @JvmStatic
        private fun toScrambledChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-character chunk gets this extra XOR before the main unscramble step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }

            return chars
        }

        @JvmStatic
        private fun unscramble(key: Int, chars: CharArray): String {
            // Each character is XORed with the key combined with a mask that cycles every seven
            // positions. For example, index 8 uses the mask for 8 % 7 = 1.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 40
                    1 -> 42
                    2 -> 5
                    3 -> 99
                    4 -> 104
                    5 -> 102
                    else -> 25
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }

            return String(chars).intern()
        }
    }
}
