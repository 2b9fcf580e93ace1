/*
 * Serializable pair of a type and a token type, written and read through TokenPairSerializer. The
 * serializer calls writeSelf to emit both fields and builds instances through the bit-field
 * constructor, which throws when either field was never read. The companion decodes a private
 * string table once and uses it for error messages, toString and the DEFAULT instance. Its mutable
 * stringTable is shared state: fetchAccessToken may set it, and deserialize checks it.
 */
package com.jetbrains.toolbox.auth

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij

@Gq
data class TokenPair(
    @Gp("type") val type: String,
    @Gp("token_type") val tokenType: String
) {
    // Used by the serializer; fails when a required field was not read
    constructor(
        seen1: Int,
        type: String?,
        tokenType: String?,
        serializationConstructorMarker: Ij?
    ) : this(
        if ((seen1 and 1) == 0) throw bn(strings[4]) else type!!,
        if ((seen1 and 2) == 0) throw bn(strings[7]) else tokenType!!
    )

    /**
     * Joins table entries with the two field values; the final empty append adds nothing.
     */
    override fun toString(): String {
        return StringBuilder().append(strings[1]).append(type).append(strings[10]).append(tokenType).append("").toString()
    }

    companion object {
        @JvmStatic
        val DEFAULT: TokenPair
        private val strings: Array<String>
        /**
         * Starts null, and the only assignment shown is in fetchAccessToken; a non-null value
         * changes the read loop in TokenPairSerializer.deserialize and makes it bump the
         * AbstractAction counter.
         */
        @JvmStatic
        var stringTable: Array<String?>? = null

        /**
         * Element indices 0 and 1 must match the order in which TokenPairSerializer adds the
         * descriptor elements.
         */
        @JvmStatic
        fun writeSelf(self: TokenPair, output: Hb, serialDesc: GB) {
            output.a(serialDesc, 0, self.type)
            output.a(serialDesc, 1, self.tokenType)
        }

        /**
         * Same in-place XOR scheme as the top-level decoder in TokenFetcher.kt, but with its own
         * position values.
         */
        private fun decryptString(i: Int, cs: CharArray): String {
            var i2 = 0
            val length = cs.size
            while (i2 < length) {
                val c1 = cs[i2]
                val i7: Int
                i7 = when (i2 % 7) {
                    0 -> 2
                    1 -> 114
                    2 -> 65
                    3 -> 20
                    4 -> 28
                    5 -> 127
                    else -> 107
                }
                cs[i2] = (c1.code xor (i xor i7)).toChar()
                i2++
            }
            return String(cs).intern()
        }

        private fun toCharArrayXor(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x6b).toChar()
            }
            return cs
        }

        /**
         * Builds the 11-entry table with the same segment walk as TokenFetcher.kt: the first
         * segment is 6 chars under key 57, and the second source starts at 4 under key 118.
         */
        init {
            val table = arrayOfNulls<String>(11)
            var i = 0
            var s = ""
            var length = s.length
            var c = 6
            var i1 = -1
            outer@ while (true) {
                var key = 57
                var s1 = s.substring(++i1, i1 + c)
                var i3 = -1
                while (true) {
                    val s2 = decryptString(key, toCharArrayXor(s1))
                    if (i3 == 0) {
                        table[i++] = s2
                        i1 += c
                        if (i1 >= length) {
                            break@outer
                        }
                        c = s[i1].code
                    } else {
                        table[i++] = s2
                        i1 += c
                        if (i1 < length) {
                            c = s[i1].code
                            continue@outer
                        }
                        s = ""
                        length = s.length
                        c = 4
                        i1 = -1
                    }
                    key = 118
                    s1 = s.substring(++i1, i1 + c)
                    i3 = 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            val decoded = table as Array<String>
            // strings must be assigned before DEFAULT, because DEFAULT is built from entries 5 and
            // 6.
            strings = decoded
            DEFAULT = TokenPair(strings[5], strings[6])
        }
    }
}
