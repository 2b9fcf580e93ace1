/*
 * Provides a Predicate over (name, node) pairs that accepts a pair exactly when its first element
 * equals the name given at construction. The router and node are stored, but test uses only the
 * name, with case-sensitive String equality.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.util.function.Predicate

class NameFilter(private val router: CommandRouter, private val name: String, private val node: fR) : Predicate<Pair<String, fR>> {

    override fun test(o: Pair<String, fR>): Boolean =
        o.first == name

    companion object {
        /**
         * Computed once, when the companion is initialised, with key 73.
         */
        private val paramName: String = decodeString(73, decodeChars(""))

        private fun decodeChars(buf: String): CharArray {
            val t = buf.toCharArray()
            if (t.size < 2) {
                t[0] = t[0].code.xor(103).toChar()
            }
            return t
        }

        private fun decodeString(p: Int, buf: CharArray): String {
            // Each character is XORed with p xor a key chosen by index mod 7. For example, index 0
            // uses 32, and with p = 73 the mask is 73 xor 32 = 105.
            for (i in buf.indices) {
                val t =
                    when (i % 7) {
                        0 -> 32
                        1 -> 100
                        2 -> 15
                        3 -> 51
                        4 -> 53
                        5 -> 44
                        else -> 103
                    }
                buf[i] = buf[i].code.xor((p xor t)).toChar()
            }
            return String(buf).intern()
        }
    }

}
