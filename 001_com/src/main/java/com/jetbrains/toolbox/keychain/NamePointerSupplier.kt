/*
 * Supplies a second fixed string as native memory. It is decoded once, on first use, through
 * prepare and unmask, and each invoke call passes it to stringPointer.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

private object NamePointerSupplier : () -> CloseableMemory {
  private val value: String = unmask(68, prepare(""))
  override fun invoke(): CloseableMemory {
    return value.stringPointer()
  }

  private fun prepare(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
      cs[0] = (cs[0].code xor 0x60).toChar()
    }
    return cs
  }

  private fun unmask(seed: Int, cs: CharArray): String {
    for (index in cs.indices) {
      // The key for each char is seed xor a mask chosen by index mod 7, so index 0 uses 68 xor 75
      // = 15.
      val mask = when (index % 7) {
        0 -> 75
        1 -> 126
        2 -> 124
        3 -> 21
        4 -> 68
        5 -> 107
        else -> 96
      }
      cs[index] = (cs[index].code xor (seed xor mask)).toChar()
    }
    return String(cs).intern()
  }
}
