/*
 * Wraps a single fR value in a read-only property with no further behavior. A companion builds an
 * interned string when the class loads by applying a position-dependent XOR mask to a char array.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ValueWrapper(val value: fR) {

    companion object {
        // XOR-encoded string
        private val message = run {
            val xorCrypted = "".toCharArray()
            if (xorCrypted.size < 2) {
                xorCrypted[0] = (xorCrypted[0].code xor 0x66).toChar()
            }

            decodeChars(101, xorCrypted)
            return@run String(xorCrypted).intern()
        }

        private fun decodeChars(codeBase: Int, xorCrypted: CharArray) {
            for (i in xorCrypted.indices) {
                val base = when (i % 7) {
                    0 -> 0x69
                    1 -> 0x4D
                    2 -> 0x7C
                    3 -> 0x3A
                    4 -> 0x11
                    5 -> 0x05
                    else -> 0x66
                }
                // codeBase is 101 (0x65), so index 0 uses 0x65 xor 0x69 = 0x0C and index 6 uses
                // 0x03; the pattern repeats every seven chars.
                xorCrypted[i] = (xorCrypted[i].code xor (codeBase xor base)).toChar()
            }
        }
    }
}
