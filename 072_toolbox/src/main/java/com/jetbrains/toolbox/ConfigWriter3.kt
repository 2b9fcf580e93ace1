/*
 * Passes two fixed values to an fR instance: the enabled flag and the fN handler, each paired with
 * its own string decoded once when the companion initializes. Both values are captured at
 * construction, so every invocation sends the same pair, flag first and handler second.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda

internal class ConfigWriter3(private val enabled: Boolean,
                             private val handler: fN)
    : Lambda<Unit>(1), Function1<fR, Unit> {

    override fun invoke(p1: fR) = configure(p1)

    fun configure(options: fR) {
        options.a(strings[0], enabled)
        options.a(strings[1], handler)
    }

    companion object {
        // Splits the packed constant into its parts and decodes each of them.
        private val strings: Array<String>
        init {
            // Three slots are reserved, so a packed constant with more than three parts would
            // throw on result[count++].
            val result = Array(3) { "" }
            var count = 0
            val s = ""
            val length = "".length
            var c = '\u0007'
            var pos = -1
            // With c starting at 7, the first part spans indices 0 to 6 and has no prefix. Index 7
            // then holds the length of the next part, which starts at index 8. The loop ends once
            // pos reaches the packed length.
            while (true) {
                pos++
                val decoded = decode(35, toXorChars(s.substring(pos, pos + c.code)))
                result[count++] = decoded
                pos += c.code
                if (pos >= length) break
                c = s[pos]
            }
            strings = result
        }

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 7).toChar()
            }
            return cs
        }

        // Reverses the per-position xor applied to the string constants.
        private fun decode(seed: Int, cs: CharArray): String {
            for (index in cs.indices) {
                // Keys repeat every seven positions; each char is xored with the seed combined
                // with its key, and xor undoes itself.
                val key = when (index % 7) {
                    0 -> 89
                    1 -> 103
                    2 -> 43
                    3 -> 39
                    4 -> 78
                    5 -> 22
                    else -> 7
                }
                cs[index] = (cs[index].code xor (seed xor key)).toChar()
            }
            return String(cs).intern()
        }
    }
}
