/*
 * Holds two Strings with value semantics: equals compares both fields and hashCode combines them,
 * so equal pairs hash alike. The companion's write puts first at element index 0 and second at
 * index 1 of an output, the order StringPairSerializer.deserialize expects back. The companion
 * also decodes the strings table that toString and that serializer's error messages use.
 */
package com.jetbrains.toolbox.serialization

import c.b.b.FL
import c.b.c.Gl
import c.b.FA

/**
 * A pair of [String]s.
 */
@FA
class StringPair(
    val first: String,
    val second: String
) {
    override fun toString(): String {
        // The text is strings[3], then first, then strings[1], then second, with no separator
        // beyond those two entries.
        return "${strings[3]}$first${strings[1]}$second"
    }

    /**
     * For example, a first.hashCode() of 2 and a second.hashCode() of 5 give 2*31+5 = 67; larger
     * values wrap on Int overflow.
     */
    override fun hashCode(): Int = first.hashCode() * 31 + second.hashCode()
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is StringPair &&
                first == other.first &&
                second == other.second
    }

companion object {

        /**
         * This is internal rather than private because StringPairSerializer reads entries 7 and 0
         * for its missing-field errors, so those indices must keep their meaning.
         */
        internal val strings = loadStrings()

        /**
         * Serialize target into output using serialDesc descriptor (serialDesc records serialization format)
         */
        @JvmStatic
        public fun write(self: StringPair, output: Gl, serialDesc: FL) {
            output.a(serialDesc, 0, self.first)

            output.a(serialDesc, 1, self.second)

        }

private fun xorChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2)
                chars[0] = (chars[0].toInt() xor 0x72).toChar()
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 56
                    1 -> 80
                    2 -> 58
                    3 -> 33
                    4 -> 127
                    5 -> 87
                    else -> 114
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Array of decoded strings, read from two encoded blocks of length-prefixed chunks.
         */
        private fun loadStrings(): Array<String> {
            val strings = arrayOfNulls<String>(9)
            val encodedStrings = ""

            var encoded = encodedStrings
            var stringsIndex = 0
            var encodedLen = encoded.length
            var stringLen = 7
            var secondBlock = false

            var i = -1
            var key = 41
            while (true) {
                i++
                val chars = xorChars(encoded.substring(i, i + stringLen))

                // stringsIndex grows once per chunk across both blocks, so the array needs as many
                // slots as there are chunks, nine here.
                strings[stringsIndex++] = decodeString(key, chars)
                i += stringLen

                if (i < encodedLen) {
                    // the length of the next chunk precedes it
                    stringLen = encoded[i].toInt()
                    continue
                }

                // Reaching this point a second time ends the loop, so exactly two blocks are read.
                if (secondBlock)
                    break

                secondBlock = true
                key = 36
                stringLen = 2
                encoded = ""
                encodedLen = encoded.length

                i = -1

            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

}
}
