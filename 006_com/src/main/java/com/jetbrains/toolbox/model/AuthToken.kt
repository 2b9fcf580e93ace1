/*
 * Holds one token string as a value type whose equality and hash depend only on that string. A
 * second constructor takes a bit mask of the fields that are present plus a nullable token, and
 * AuthTokenSerializer calls it after reading. writeSelf writes the token as element 0 for that
 * serializer. The companion builds its string table once, and both the constructor's error and the
 * toString prefix are read from it.
 */
package com.jetbrains.toolbox.model

import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij

@Gq
data class AuthToken(val token: String) {
    constructor(seen1: Int, token: String?, serializationConstructorMarker: Ij?) : this(
        if ((seen1 and 1) == 0) throw bn(strings[2]) else token!!
    )

    companion object AuthTokenCompanion {
        // Built once by decodeStrings when the companion initializes; index 2 serves the
        // constructor and index 5 serves toString.
        private val strings = decodeStrings()

        @JvmStatic
        fun writeSelf(self: AuthToken, output: Hb, serialDesc: GB) {
            output.a(serialDesc, 0, self.token)
        }

        // Builds the string table from two sources of length-prefixed chunks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(6)
            // decodeChunks returns the next free index, so the second call keeps filling the same
            // six-slot array; if the first source yields 2 strings, the second writes from index
            // 2.
            val count = decodeChunks("", 6, 80, result, 0)
            decodeChunks("", 10, 75, result, count)
            // The unchecked cast assumes the two calls together fill all six slots.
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
                // The loop stops only when pos lands at or past the end, and it returns the index
                // after the last string written.
                if (pos >= encoded.length) return count
                // The char after a chunk gives the next chunk's length by its code: with
                // firstLength 6, chars 0 to 5 form the first chunk, char 6 holds n, and the next n
                // chars follow.
                length = encoded[pos].code
                pos++
            }
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-char text is xored here and again in the loop below.
                chars[0] = (chars[0].code xor 0x7b).toChar()
            }
            for (index in chars.indices) {
                // The mask cycles through seven values by position, so index 8 uses the same mask
                // as index 1, and each char is xored with key xor mask.
                val mask = when (index % 7) {
                    0 -> 83
                    1 -> 101
                    2 -> 67
                    3 -> 52
                    4 -> 97
                    5 -> 12
                    else -> 123
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(strings[5])
        sb.append(token)
        sb.append("")
        return sb.toString()
    }

    override fun hashCode(): Int {
        // Matches equals, which compares only token.
        return token.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AuthToken) return false
        if (!(token == other.token)) return false
        return true
    }

}
