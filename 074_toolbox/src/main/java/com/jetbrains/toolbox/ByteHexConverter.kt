/*
 * Turns a byte into two lowercase hex digits: the 0xff mask maps -1 to "ff", and 10 gives "a",
 * which is padded to "0a".
 */
package com.jetbrains.toolbox

//Simple byte to hex formatter
private object ByteHexConverter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = byteToHex(byte)

    fun byteToHex(byte: Byte): CharSequence {
        val intVal = byte.toInt() and 0xff
        return with(intVal.toString(16)) { if (length == 2) this else "0$this" }
    }
}
