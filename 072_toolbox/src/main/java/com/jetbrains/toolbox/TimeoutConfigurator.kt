/*
 * A single shared instance that passes the constant 10000 to an fR instance, paired with the
 * second of two strings decoded once when the object initializes.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda

internal object TimeoutConfigurator : Lambda<Unit>(1), Function1<fR, Unit> {

    override fun invoke(p1: fR) = configure(p1)

    fun configure(options: fR) {
        options.a(strings[1], 10000)
    }

    // Splits the packed constant into its parts and decodes each of them.
    private val strings: Array<String>
    /**
     * Runs once, on first access to the object, so strings is filled before configure can read it.
     */
    init {
        val result = Array(2) { "" }
        var count = 0
        val s = ""
        val length = "".length
        var c = '\t'
        var pos = -1
        // With c starting at '\t' (9), the first part spans indices 0 to 8. Index 9 holds the next
        // part's length, and that part starts at index 10.
        while (true) {
            pos++
            val decoded = decode(75, toXorChars(s.substring(pos, pos + c.code)))
            result[count++] = decoded
            pos += c.code
            if (pos >= length) break
            c = s[pos]
        }
        strings = result
    }

    private fun toXorChars(s: String): CharArray {
        val cs = s.toCharArray()
        // Only arrays shorter than two chars receive this first-char xor.
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 48).toChar()
        }
        return cs
    }

    // Reverses the per-position xor applied to the string constants.
    private fun decode(seed: Int, cs: CharArray): String {
        for (index in cs.indices) {
            val key = when (index % 7) {
                0 -> 30
                1 -> 108
                2 -> 83
                3 -> 13
                4 -> 78
                5 -> 67
                else -> 48
            }
            cs[index] = (cs[index].code xor (seed xor key)).toChar()
        }
        return String(cs).intern()
    }
}
