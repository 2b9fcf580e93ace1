/*
 * Models a serializable version whose ordering, equality and hash all rest on the integer order
 * read from the order_value key, while the name only shapes toString. Two versions with different
 * names but the same order are therefore equal and sort together. The companion builds a private
 * string table once and supplies the EMPTY constant.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Models a version by its name and its order value
 */
@Serializable
class Version(
        val name: String,
        @SerialName("order_value") val order: Int) : Comparable<Version> {
    /**
     * Checks if the order is a positive number
     */
    val isPositive: Boolean get() = order > 0

    /**
     * Relies on the order property
     * @param other -> version that will be compared with this one
     */
    override fun compareTo(other: Version): Int {
        // Returns the difference of the two orders, so only its sign matters: order 3 against 5
        // gives -2.
        return this.order - other.order
    }

    override fun equals(other: Any?): Boolean {
        // The name is ignored, so Version("a", 1) equals Version("b", 1), which keeps equals
        // consistent with compareTo and hashCode.
        return other is Version && this.order == other.order
    }

    override fun hashCode(): Int = order.hashCode()

    /**
     * Prefixes the name with the second entry of the decoded table.
     */
    override fun toString(): String = strings[1] + name

    companion object Strings {
        private val strings: Array<String> = decodeStrings()

        val EMPTY = Version("", Int.MAX_VALUE)

        /**
         * Builds the string table from two encoded parts, each made of length-prefixed chunks
         */
        private fun decodeStrings(): Array<String> {
            // Has eight slots, and each decoded chunk fills the next one; the unchecked cast at
            // the end expects every slot to be filled.
            val result = arrayOfNulls<String>(8)
            var count = 0
            var data = ""
            var length = data.length
            var size = '\n'.code
            var index = -1
            var key = 18
            var lastPart = false
            // Each part is read chunk by chunk: the first chunk's length is preset, and after each
            // chunk the next char gives the length of the following chunk. When the first part
            // ends, the loop moves to the second part with its own key and first length, then
            // stops.
            while (true) {
                // Because index starts at -1, this step moves past the length char, or onto zero
                // for the first chunk.
                index++
                result[count++] = decode(key, prepare(data.substring(index, index + size)))
                index += size
                if (index < length) {
                    size = data[index].code
                    continue
                }
                if (lastPart) break
                data = ""
                length = data.length
                size = '\u000b'.code
                index = -1
                key = 79
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Only a single-character chunk has its char XORed with 4; longer chunks pass through
         * unchanged.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 4).toChar()
            }
            return chars
        }

        /**
         * XORs each char with the part key combined with a mask that repeats every seven
         * positions, then interns the result.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 116
                    1 -> 60
                    2 -> 84
                    3 -> 42
                    4 -> 48
                    5 -> 39
                    else -> 4
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
