package com.jetbrains.toolbox

/**
 * Hex formatter
 */
internal object HexFormatter: Function1<Byte, CharSequence> {
    override fun invoke(byte: Byte): CharSequence {
        return formatHex(byte)
    }

    fun formatHex(byte: Byte): CharSequence {
        val number = (byte.toInt() and 0xFF) // gets unsigned
        val temp = number.toString(16) // converts to a hex string
        return if (temp.length == 2) temp else "0$temp"
    }
}
