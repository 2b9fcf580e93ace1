/*
 * Matches pairs whose String key equals the given name and ignores the paired fR value. The
 * dispatcher and node are kept as fields, but test reads only name. The companion builds a message
 * string at class load by XORing each char with the key and an index-modulo-7 mask.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.util.function.Predicate

internal class NameMatchPredicate<T>(
    private val commandDispatcher: CommandDispatcher,
    private val name: String,
    private val node: fR
) : Predicate<Pair<String, fR>> {

    /**
     * Kotlin == on String compares content, so the match is exact and case-sensitive.
     */
    override fun test(x: Pair<String, fR>): Boolean {
        return x.first == name
    }

    companion object {
        private val nullCheckMessage = decodeString(25, decodeChars(""))

        private fun decodeChars(s: String): CharArray = s.toCharArray().apply {
            if (size < 2) this[0] = (this[0].code xor 0x66).toChar()
        }

        private fun decodeString(key: Int, array: CharArray): String {
            for (index in array.indices) {
                val mask = when (index % 7) {
                    0 -> 24
                    1 -> 83
                    2 -> 55
                    3 -> 30
                    4 -> 51
                    5 -> 44
                    else -> 102
                }
                array[index] = (array[index].code xor (key xor mask)).toChar()
            }
            return String(array).intern()
        }
    }
}
