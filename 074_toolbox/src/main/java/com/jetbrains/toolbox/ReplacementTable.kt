/*
 * Builds a static map of seven pairs when the companion is initialised, passing ph.a pairs to
 * qq.a. Each of the fourteen decoded LOG entries appears in exactly one pair.
 */
package com.jetbrains.toolbox

import kotlin.b.qq
import kotlin.o6
import kotlin.ph

class ReplacementTable {
    companion object {
        /**
         * LOG has to stay above replacements, because companion properties initialise top to
         * bottom and placing it later would read it before it is filled.
         */
        @Suppress("UNCHECKED_CAST")
        private val LOG: Array<String> = arrayOfNulls<String>(14).also {
            val next = unpack(it, 0, "", 4, 21)
            unpack(it, next, "", 4, 98)
        } as Array<String>

        /**
         * Also exposes the map through a static getter for Java callers.
         */
        @JvmStatic
        val replacements: Map<String, String> = qq.a(
            *arrayOf<o6<String, String>>(
                ph.a(
                    LOG[8],
                    LOG[5]
                ), ph.a(
                    LOG[6],
                    LOG[9]
                ), ph.a(LOG[3], LOG[12]), ph.a(LOG[11], LOG[10]), ph.a(LOG[4], LOG[1]),
                ph.a(LOG[13], LOG[2]), ph.a(LOG[0], LOG[7])
            )
        )

        // Splits [data] into length-prefixed pieces and decodes each into [target]; returns the next free index.
        private fun unpack(target: Array<String?>, from: Int, data: String, firstLength: Int, key: Int): Int {
            var index = from
            var length = firstLength
            var pos = -1
            while (true) {
                // pos starts at -1, so this increment lands on 0 for the first piece and later
                // steps past each length character.
                pos++
                target[index++] = decode(key, mask(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) return index
                length = data[pos].code
            }
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            // An empty piece would throw here because chars[0] does not exist. One-character
            // pieces get an extra xor with 0x5b before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 105
                    1 -> 70
                    2 -> 67
                    3 -> 40
                    4 -> 70
                    5 -> 101
                    else -> 91
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
