/*
 * Formats a byte as two lowercase hex digits, read as unsigned, so -1 gives "ff" and 10 gives
 * "0a".
 */
package com.jetbrains.toolbox

private object HexByteFormatter : (Byte) -> CharSequence {

    override fun invoke(src: Byte): CharSequence =
        src.toHex()

    private fun Byte.toHex(): CharSequence =
        toUByte()
          .toString(16)
          .let { hex ->
            if (hex.length == 2) hex
            else kotlin.text.StringBuilder().append('0').append(hex).toString()
        }
}
