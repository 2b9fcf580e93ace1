/*
 * Holds a named order value that compares, equals and hashes by the integer alone, so instances
 * with different names but the same order are equal. Its text form takes a prefix from a string
 * table that the companion builds once by XOR-decoding length-prefixed segments.
 */
package com.jetbrains.toolbox.model

import c.b.Gr
import c.b.Gs

@Gs
data class ProductOrder(val name: String, @Gr("order_value") val order: Int) : Comparable<ProductOrder> {
    fun isPositive(): Boolean {
        return order > 0
    }

    override fun compareTo(other: ProductOrder): Int {
        return order.compareTo(other.order)
    }

    override fun equals(other: Any?): Boolean {
        // Ignores name, which keeps equality consistent with compareTo and hashCode in sorted and
        // hashed collections.
        return other is ProductOrder && order == other.order
    }

    override fun hashCode(): Int {
        return order.hashCode()
    }

    override fun toString(): String {
        return """${strings[1]}$name"""
    }

    companion object {
        private val strings: Array<String> = decodeStrings()
        /**
         * MAX_VALUE makes EMPTY sort after every other order.
         */
        val EMPTY = ProductOrder("", Integer.MAX_VALUE)

        // Each blob holds length-prefixed segments; the first segment's length is given separately.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(8)
            var count = 0
            for ((blob, firstLength, key) in listOf(Triple("", 4, 55), Triple("", 11, 40))) {
                var position = 0
                var segmentLength = firstLength
                // After each decoded segment, the next char's code gives the length of the
                // following segment; for example, code 5 means five chars follow.
                while (true) {
                    result[count++] = decode(key, blob.substring(position, position + segmentLength))
                    position += segmentLength
                    if (position >= blob.length) {
                        break
                    }
                    segmentLength = blob[position].code
                    position++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun decode(key: Int, segment: String): String {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                // A single-char segment gets an extra XOR with 0x39 before the positional mask.
                chars[0] = (chars[0].code xor 0x39).toChar()
            }
            for (index in chars.indices) {
                // The mask repeats every seven positions and is combined with the blob's key.
                val mask = when (index % 7) {
                    0 -> 54
                    1 -> 93
                    2 -> 8
                    3 -> 15
                    4 -> 41
                    5 -> 92
                    else -> 57
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
