/*
 * Converts ConnectionInfo to and from the encoder and decoder through a four-element descriptor
 * whose names come from strings, which is declared first so it is filled before descriptor is
 * built. serialize opens an output, lets ConnectionInfo.writeSelf write the fields, then calls
 * output.a. deserialize opens an input and collects the fields along with a seen bit mask. It then
 * calls input.a and hands both to the synthetic ConnectionInfo constructor, which throws when a
 * field bit is clear.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Ha
import c.b.c.Hd
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.In

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.ERROR)
object ConnectionInfoSerializer : HL<ConnectionInfo> {
    private val strings: Array<String> = initStrings()

    /**
     * Four elements, each added with false; their order fixes indices 0 to 3 used by writeSelf and
     * deserialize.
     */
    override val descriptor: GD = H7(strings[6], this, 4).apply {
        a(strings[4], false)
        a(strings[1], false)
        a(strings[2], false)
        a(strings[5], false)
    }

    /**
     * One In.b entry per element, in descriptor order.
     */
    override fun a(): Array<Gl<*>> {
        return arrayOf<Gl<*>>(In.b, In.b, In.b, In.b)
    }

    override fun serialize(encoder: Hh, value: ConnectionInfo) {
        val serialDesc: GD = descriptor
        val output: Hd = encoder.b(serialDesc)
        ConnectionInfo.writeSelf(value, output, serialDesc)
        // Runs only after writeSelf has written all four fields.
        output.a(serialDesc)
    }

    @Suppress("DEPRECATION_ERROR")
    override fun deserialize(decoder: Hf): ConnectionInfo {
        val serialDesc: GD = descriptor
        var seen = 0
        var host: String? = null
        var username: String? = null
        var password: String? = null
        var database: String? = null
        val input: Ha = decoder.e(serialDesc)
        // When input.b() is true, the four fields are read at indices 0 to 3 in order and seen
        // becomes Int.MAX_VALUE, so every bit test in the constructor passes.
        if (input.b()) {
            host = input.i(serialDesc, 0)
            username = input.i(serialDesc, 1)
            password = input.i(serialDesc, 2)
            database = input.i(serialDesc, 3)
            seen = Int.MAX_VALUE
        } else {
            // Otherwise input.b(serialDesc) yields element indices until -1. Each index stores its
            // field and sets its bit (1, 2, 4 or 8). A repeated index overwrites the earlier
            // value, and any other index throws bo.
            while (true) {
                when (val currentElement = input.b(serialDesc)) {
                    -1 -> break
                    0 -> {
                        host = input.i(serialDesc, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        username = input.i(serialDesc, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        password = input.i(serialDesc, 2)
                        seen = seen or 4
                    }
                    3 -> {
                        database = input.i(serialDesc, 3)
                        seen = seen or 8
                    }
                    else -> throw bo(currentElement)
                }
            }
        }
        // Reached after either path has finished reading.
        input.a(serialDesc)

        // A missing field fails here: if only host and database arrive, seen = 1 or 8 = 9, bit 2
        // is clear, and the constructor throws for username.
        return ConnectionInfo(
            seen,
            host,
            username,
            password,
            database,
            null
        )
    }

    // Decodes the obfuscated string table.
    private fun initStrings(): Array<String> {
        // Eight slots are filled chunk by chunk as in ConnectionInfo: the first source uses key
        // 116, and after the reset the second uses key 1.
        val ss = Array<String>(8, {""})
        var i = 0
        var s = ""
        var length = s.length
        var c = 7
        var i2 = -1
        outer@ while (true) {
            var i3 = 116
            i2++
            var s2 = s.substring(i2, (i2 + c))
            var i4 = -1
            while (true) {
                val s3 = xorChars(s2)
                val s4 = decodeString(i3, s3)
                when (i4) {
                    0 -> {
                        ss[i++] = s4
                        i2 += c
                        if (i2 < length) {
                            c = s[i2].code
                        } else {
                            break@outer
                        }
                    }
                    else -> {
                        ss[i++] = s4
                        i2 += c
                        if (i2 < length) {
                            c = s[i2].code
                            continue@outer
                        }
                        s = ""
                        length = s.length
                        // The second source starts with chunk length 57, unlike the first source's
                        // 7.
                        c = 57
                        i2 = -1
                    }
                }
                i3 = 1
                i2++
                s2 = s.substring(i2, (i2 + c))
                i4 = 0
            }
        }

        return ss
    }

    private fun xorChars(str: String) : CharArray {
        val chars:CharArray = str.toCharArray()
        // Only a one-char chunk is XORed here, with 13.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 13).toChar()
        }
        return chars
    }
    /**
     * XORs each char with i xor a position-mod-7 value; with i = 116 at position 0 that is 116 xor
     * 86 = 34.
     */
    private fun decodeString(i: Int, chars: CharArray): String {
        var i2 = 0
        val length = chars.size
        while (true) {
            val i3: Int
            val c: Char
            if (length <= i2) {
                return String(chars).intern()
            } else {
                c = chars[i2]
                val i4 = i2 % 7
                i3 = i4
            }
            chars[i2] = (c.code.xor(i.xor(when (i3) {
                0 -> 86
                1 -> 96
                2 -> 54
                3 -> 102
                4 -> 24
                5 -> 38
                else -> 13
            }
            ))).toChar()
            i2++
        }

    }
}
