/*
 * Turns a byte into two lowercase hex digits read as unsigned, so -1 becomes ff.
 */
package com.jetbrains.toolbox

private object ByteToHex : (Byte) -> CharSequence {
  override fun invoke(b: Byte) = b.toHex()

  fun Byte.toHex(): CharSequence {
    val unsigned = this.toInt() and 255
    val hexText = Integer.toHexString(unsigned)

    // Integer.toHexString gives one digit below 16, so 10 yields a and is padded to 0a.
    return if (hexText.length == 2) hexText else "0$hexText"
  }
}
