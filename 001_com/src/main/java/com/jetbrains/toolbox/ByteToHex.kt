/*
 * Turns a byte into exactly two uppercase hex digits.
 */
package com.jetbrains.toolbox

object ByteToHex : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence {
        return toHexPair(b)
    }

    fun toHexPair(b: Byte): CharSequence {
        // Masking with 255 keeps a negative byte in range, so -1 becomes ff, not ffffffff.
        val it = Integer.toHexString(b.toInt() and 255)
        val s4 = it.uppercase()

        // A single digit gets a leading zero; byte 10 gives A, then 0A.
        return if (s4.length == 2) {
            s4
        } else {
            '0' + s4
        }
    }
}
