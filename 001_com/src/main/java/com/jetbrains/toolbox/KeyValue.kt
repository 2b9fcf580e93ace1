/*
 * Immutable key/value pair whose equality and hash depend on both strings, with a text form
 * assembled from string-table pieces around the key and value.
 */
package com.jetbrains.toolbox

class KeyValue(
    val key: String,
    val value: String,
) {
    override fun toString(): String {
        // The text form is strings[3], then the key, then strings[2], then the value.
        return strings[3] + key + strings[2] + value + ""
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        // Combines both field hashes with the usual 31 multiplier, so pairs that are equal under
        // equals always hash alike.
        result = 31 * result + value.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is KeyValue && (key == other.key) && (value == other.value)) {
            return true
        }
        return false
    }

    companion object {
        // String table kept encoded in the class and decoded once at class load.
        private val strings: Array<String> = decodeStrings()

        /**
         * The companion initializes in declaration order, so `strings` is ready when EMPTY is
         * built with strings[1] as its key and an empty value.
         */
        @JvmStatic
        val EMPTY = KeyValue(strings[1], "")

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val out = arrayOfNulls<String>(5)
            // The two segments together fill the five slots, the second starting where the first
            // stopped.
            val count = decodeSegment("", 7, 62, out, 0)
            decodeSegment("", 17, 44, out, count)
            return out as Array<String>
        }

        // Each chunk is prefixed by a char holding its length; the first chunk's length is given.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                out[count++] = decode(key, prepare(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) return count
                length = data[pos].code
                pos++
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra XOR before the positional pass.
                chars[0] = (chars[0].code xor 9).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Seven masks repeat by position, and each char is XORed with the key combined
                // with its mask.
                val mask = when (index % 7) {
                    0 -> 98
                    1 -> 58
                    2 -> 91
                    3 -> 76
                    4 -> 84
                    5 -> 30
                    else -> 9
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
