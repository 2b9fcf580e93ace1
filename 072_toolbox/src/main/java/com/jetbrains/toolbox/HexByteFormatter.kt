package com.jetbrains.toolbox

// Formats a byte as two lowercase hex digits
private object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence {
        val hexString = Integer.toHexString(value.toInt() and 0xFF)
        return if (hexString.length == 2) hexString else StringBuilder().append('0').append(hexString).toString()
    }
}
