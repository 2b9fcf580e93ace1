/*
 * Fills a request object under two keys: the first gets the stored request and the second gets the
 * current settings value. The keys come from a table decoded once when the companion is
 * initialised, so every invocation reads the same strings.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ConfigureAction2(private val manager : UpdateManager, private val request: fR) : Function1<fR, Unit> {
    companion object {
        private var strings: Array<String> = emptyArray()

        // Unpacks the length-prefixed string table
        init {
            val ss = Array(3) { "" }
            var i = 0
            val s = ""
            val length = "".length
            var c = '\u0006'
            var i1 = -1
            // Each entry is prefixed by its length. The first length is the initial c of 6, so
            // entry 0 is chars 0 to 5. Then c is read from index 6 and the next entry starts at
            // index 7. The loop ends once the cursor reaches the end of the source.
            while (true) {
                i1++
                ss[i++] = decodeChars(82, toXorChars(s.substring(i1, i1 + c.code)))
                i1 += c.code
                if (i1 >= length) break
                c = s[i1]
            }
            strings = ss
        }

        private fun toXorChars(s: String) : CharArray {
            val cs = s.toCharArray()
            // Only a single-char entry is XORed here with 0x79; longer entries are left for
            // decodeChars.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x79).toChar()
            }
            return cs
        }

        /**
         * Same in-place scheme as the other decoders: each char is XORed with the key combined
         * with a constant chosen by index modulo 7, then the result is interned.
         */
        private fun decodeChars(i: Int, cs: CharArray): String {
            val length = cs.size
            var i2 = 0
            while (true) {
                if (length <= i2) {
                    return String(cs).intern()
                }
                val c = cs[i2]
                when (i2 % 7) {
                    0 -> {
                        cs[i2] = ((i xor 28) xor c.code).toChar()
                    }
                    1 -> {
                        cs[i2] = ((i xor 16) xor c.code).toChar()
                    }
                    2 -> {
                        cs[i2] = ((i xor 87) xor c.code).toChar()
                    }
                    3 -> {
                        cs[i2] = ((i xor 60) xor c.code).toChar()
                    }
                    4 -> {
                        cs[i2] = ((i xor 40) xor c.code).toChar()
                    }
                    5 -> {
                        cs[i2] = ((i xor 59) xor c.code).toChar()
                    }
                    else -> {
                        cs[i2] = ((i xor 121) xor c.code).toChar()
                    }
                }
                i2++
            }
        }
    }

    override fun invoke(r : fR) {
        val d = strings
        // Reads indices 0 and 1 of the table. The settings value is fetched from the provider at
        // call time, not cached.
        r.c(d[0], request)
        r.a(d[1], manager.settingsProvider.get().value())
    }
}
