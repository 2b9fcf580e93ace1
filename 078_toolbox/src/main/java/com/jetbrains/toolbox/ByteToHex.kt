package com.jetbrains.toolbox

private object ByteToHex: (Byte) -> CharSequence {
  override fun invoke(p1: Byte): CharSequence = toHex(p1)

  // Two-digit lowercase hex of the unsigned byte value
  fun toHex(arr: Byte): CharSequence {
    val result = Integer.toHexString(arr.toInt() and 0xFF)
    return if (result.length == 0x2) result else { "0$result"}
  }
}
