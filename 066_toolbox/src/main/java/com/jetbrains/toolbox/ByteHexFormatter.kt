/*
 * Formats a byte as two lowercase hex digits; masking with 0xFF maps -1 to "ff", and 10 is padded
 * to "0a".
 */
package com.jetbrains.toolbox

object ByteHexFormatter: (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence {
        return formatHex(value)
    }

    fun formatHex(byte: Byte): CharSequence {
        val byteString = (byte.toInt() and 0xFF).toString(16)
        return if (byteString.length == 2) {
            byteString
        } else {
            "0$byteString"
        }
    }
}
