/*
 * Formats a byte as two lowercase hex digits, padding single digits, e.g. 5 becomes "05".
 */
package com.jetbrains.toolbox

internal object ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(p1: Byte) = p1.toHex()

    fun Byte.toHex(): CharSequence {
        // Masking with 0xff stops sign extension, so -1 gives "ff" rather than "ffffffff".
        return Integer.toHexString(toInt() and 0xff).let {
            if (it.length == 2) {
                it
            } else {
                "0$it"
            }
        }
    }
}
