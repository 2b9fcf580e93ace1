package com.jetbrains.toolbox

/**
 * Formats a byte as a 2 digit hexadecimal number.
 */
object ByteToHexFormatter : (Byte) -> CharSequence {
  override operator fun invoke(thisVal: Byte): CharSequence {
    val hex: String = Integer.toHexString(thisVal.toInt() and 0xFF)
    return if (hex.length == 2) hex else "0$hex"
  }
}
