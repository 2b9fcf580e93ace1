/*
 * Holds a list of names serialized under used_names, with a toString that puts strings[0] before
 * the list. writeSelf leaves the list out when it equals the default, and the companion fills its
 * strings once when it is first initialized.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Il

import kotlin.b.pM
import kotlin.jvm.vM

@Gq
public data class NameList2(
    @Gp("used_names")
    private val usedNames: List<String> = pM.a()
) {

    override fun toString(): String {
        // The text is strings[0] followed by the list's own toString.
        return strings[0] + usedNames + ""
    }

    internal companion object {
        private val strings: Array<String> = unpackStrings()

        @JvmField
        public val constructorAccess: ConstructorAccess = ConstructorAccess(null)

        @vM
        public fun writeSelf(self: NameList2, output: Hb, serialDesc: GB) {
            // Element 0 is written when usedNames differs from the pM.a() default or when
            // output.a(serialDesc, 0) returns true; otherwise it is not written at all.
            if (self.usedNames != pM.a() || output.a(serialDesc, 0)) {
                output.a(serialDesc, 0, Hj(Il.b), self.usedNames)
            }
        }

        // Unpacks two blocks of length-prefixed entries, each block with its own key.
        private fun unpackStrings(): Array<String> {
            val result = arrayOfNulls<String>(5)
            var count = 0
            // Five entries in two blocks with keys 35 and 125; the first entry of the first block
            // is 27 characters, and the first entry of the second block is 6.
            for ((packed, key, firstLength) in listOf(Triple("", 35, 27), Triple("", 125, 6))) {
                var length = firstLength
                var pos = 0
                while (true) {
                    result[count++] = decodeString(key, decodeChars(packed.substring(pos, pos + length)))
                    pos += length
                    if (pos >= packed.length) {
                        break
                    }
                    length = packed[pos].code
                    pos++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // With key 35, index 0 uses the mask 35 xor 125 = 94; this class has its own seven
                // constants.
                chars[i] = (chars[i].code xor (key xor when (i % 7) {
                    0 -> 125
                    1 -> 126
                    2 -> 2
                    3 -> 122
                    4 -> 24
                    5 -> 100
                    else -> 94
                })).toChar()
            }

            return String(chars).intern()
        }

        /**
         * A single-character entry gets an extra xor with 0x5e before decodeString.
         */
        private fun decodeChars(s: String) = s.toCharArray().also {
            // a single character gets one more xor
            if (it.size < 2) it[0] = (it[0].code xor 0x5e).toChar()
        }
    }
}
