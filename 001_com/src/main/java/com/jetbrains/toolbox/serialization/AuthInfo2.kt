/*
 * Holds three string properties along with static helpers that write them out and rebuild them
 * from a bit mask of the fields that were read. AuthInfoSerializer passes an instance to
 * writeSelf. On reading, it passes its seen mask to the secondary constructor, which checks each
 * bit through requireSeen before delegating to the primary constructor. The error text for a
 * missing field comes from a string table that the companion's init block fills.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij
import kotlin.jvm.vM

@Gq
data class AuthInfo2(
    val name: String,
    val url: String,
    val token: String
) {
    /**
     * Bits 1, 2 and 4 of seen1 stand for name, url and token. For example, seen1 = 5 passes name
     * and token but throws for url with table entry 3, while Int.MAX_VALUE passes all three.
     */
    constructor(
        seen1: Int,
        name: String?,
        url: String?,
        token: String?,
        serializationConstructorMarker: Ij?
    ) : this(
        requireSeen(seen1, 1, 1, name),
        requireSeen(seen1, 2, 3, url),
        requireSeen(seen1, 4, 0, token)
    )

    companion object {
        // Emits name, url and token at element indices 0, 1 and 2, the same indices
        // AuthInfoSerializer.deserialize matches, so any reordering here must be mirrored there.
        @vM
        fun writeSelf(self: AuthInfo2, output: Hb, serialDesc: GB) {
            output.a(
                serialDesc,
                0,
                self.name
            )
            output.a(
                serialDesc,
                1,
                self.url
            )
            output.a(
                serialDesc,
                2,
                self.token
            )
        }

        // Throws the missing-field error named by the table entry when the bit is absent from the seen mask
        private fun requireSeen(seen: Int, bit: Int, nameIndex: Int, value: String?): String {
            if ((seen and bit) == 0) {
                throw bn(strings[nameIndex])
            }
            // The cast is reached only after the bit test, so a field marked as seen is taken to
            // hold a non-null value.
            return value as String
        }

        // Decodes the string table
        init {
            // Each chunk's length is the code of the character just before it. Every character is
            // XORed with key xor mask, where the mask cycles through seven values by index mod 7;
            // for example, index 9 uses mask 54, so with key 89 the XOR value is 111. Finished
            // chunks are interned and stored in order.
            val table = Array<String>(9) { "" }
            var count = 0
            var source = ""
            var sourceLength = "".length
            var ch = '\u0010'
            var pos = -1
            var chars: CharArray
            var prepared: Int
            var mask: Int
            outer@ while (true) {
                var key = 89
                pos++
                var chunk = source.substring(pos, pos + ch.code)
                prepared = -1
                while (true) {
                    chars = prepareChars(chunk)
                    val length = chars.size
                    var index = 0
                    while (true) {
                        if (length <= index) {
                            val decoded = String(chars).intern()
                            // prepared is -1 during the first pass and 0 during the second pass,
                            // which uses key 44. The table is assigned to strings only when the
                            // second pass runs out of input.
                            if (prepared != 0) {
                                table[count++] = decoded
                                pos += ch.code
                                if (pos < sourceLength) {
                                    ch = source[pos]
                                    continue@outer
                                }
                                source = ""
                                sourceLength = "".length
                                ch = '*'
                                pos = -1
                            } else {
                                table[count++] = decoded
                                pos += ch.code
                                if (pos < sourceLength) {
                                    ch = source[pos]
                                } else {
                                    strings = table
                                    break@outer
                                }
                            }
                            key = 44
                            pos++
                            chunk = source.substring(pos, pos + ch.code)
                            prepared = 0
                            break
                        }
                        val c = chars[index]
                        mask = when (index % 7) {
                            0 -> 47
                            1 -> 40
                            2 -> 54
                            3 -> 94
                            4 -> 125
                            5 -> 17
                            else -> 102
                        }
                        chars[index] = (c.code xor (key xor mask)).toChar()
                        ++index
                    }
                }
            }
        }

        // Assigned once, at the end of init; requireSeen reads entries 0, 1 and 3 of this
        // nine-slot table.
        private lateinit var strings: Array<String>

        @JvmStatic
        private fun prepareChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs.get(0).code xor 102).toChar()
            }
            return cs
        }
    }
}
