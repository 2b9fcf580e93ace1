/*
 * Holds four required strings: host, username, password and database. writeSelf passes them to
 * output.a at indices 0 to 3 in declaration order. The synthetic constructor rebuilds an instance
 * from a seen1 mask and throws bn, with a message taken from strings, when any of the four bits is
 * clear. strings is filled by initStrings when the companion is first initialized.
 */
package com.jetbrains.toolbox.model

import c.b.Gs
import c.b.b.GD
import c.b.bn
import c.b.c.Hd
import c.b.d.Il
import kotlin.jvm.JvmStatic

@Gs
class ConnectionInfo(
    private val host: String,
    private val username: String,
    private val password: String,
    private val database: String,
) {
    // Used by the serializer; each bit of seen1 marks a field that was read.
    @Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.ERROR)
    constructor(
        seen1: Int,
        host: String?,
        username: String?,
        password: String?,
        database: String?,
        serializationConstructorMarker: Il?,
    ) : this(
        if ((seen1 and 1) == 0) throw bn(strings[8]) else host!!,
        if ((seen1 and 2) == 0) throw bn(strings[9]) else username!!,
        if ((seen1 and 4) == 0) throw bn(strings[7]) else password!!,
        if ((seen1 and 8) == 0) throw bn(strings[1]) else database!!,
    )

    companion object {
        private val strings: Array<String> = initStrings()

        // Index order here must match the indices the deserializer maps to each bit.
        @JvmStatic
        fun writeSelf(self: ConnectionInfo, output: Hd, serialDesc: GD) {
            output.a(serialDesc, 0, self.host)
            output.a(serialDesc, 1, self.username)
            output.a(serialDesc, 2, self.password)
            output.a(serialDesc, 3, self.database)
        }

        // Decodes the obfuscated string table.
        private fun initStrings(): Array<String> {
            val ss = Array<String>(11, {""})
            var i = 0
            var s = ""
            var length = s.length
            // c is the next chunk length and i2 the cursor; after each chunk the char at the
            // cursor gives the next length, and i2++ before each substring skips that length char.
            var c = 4
            var i2 = -1
            outer@ while (true) {
                // Chunks from the first source use key 110; once it runs out, the inner loop
                // switches to key 27.
                var i3 = 110
                i2++
                var s2 = s.substring(i2, (i2 + c))
                var i4 = -1
                while (true) {
                    val s3 = xorChars(s2)
                    val s4 = decodeString(i3, s3)
                    // i4 is -1 while reading the first source, so the else branch runs; at 0,
                    // running out of input ends the whole loop.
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
                            // First source used up: reset source, length, chunk length and cursor,
                            // then fall through to the second source.
                            s = ""
                            length = s.length
                            c = 4
                            i2 = -1
                        }
                    }
                    i3 = 27
                    i2++
                    s2 = s.substring(i2, (i2 + c))
                    i4 = 0
                }
            }

            return ss
        }

        private fun xorChars(str: String) : CharArray {
            val chars:CharArray = str.toCharArray()
            // Only a one-char chunk is XORed, with 22; longer chunks pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 22).toChar()
            }
            return chars
        }

        // XORs each char with i xor a value chosen by position mod 7, then interns the result; for
        // i = 110 at position 0 that is 110 xor 102 = 8, and position 7 wraps back to position 0's
        // value.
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
                    0 -> 102
                    1 -> 48
                    2 -> 43
                    3 -> 57
                    4 -> 12
                    5 -> 13
                    else -> 22
                }
                ))).toChar()
                i2++
            }

        }
    }
}
