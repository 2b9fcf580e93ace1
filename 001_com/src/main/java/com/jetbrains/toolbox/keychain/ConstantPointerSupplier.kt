/*
 * Supplies a fixed string as native memory. The value is decoded once, when the object is first
 * used, by prepare and then unmask, and each invoke call passes it to stringPointer.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

private object ConstantPointerSupplier : () -> CloseableMemory {
  private val value: String = unmask(36, prepare(""))
  override fun invoke(): CloseableMemory {
    return value.stringPointer()
  }

  private fun prepare(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
      cs[0] = (cs[0].code xor 0x22).toChar()
    }
    return cs
  }

  private fun unmask(seed: Int, cs: CharArray): String {
    for (index in cs.indices) {
      // Each char is XORed with seed xor a mask picked by index mod 7. For example, index 8 gives
      // 8 % 7 = 1, which selects 96, and 36 xor 96 = 68.
      val mask = when (index % 7) {
        0 -> 46
        1 -> 96
        2 -> 11
        3 -> 117
        4 -> 116
        5 -> 20
        else -> 34
      }
      cs[index] = (cs[index].code xor (seed xor mask)).toChar()
    }
    return String(cs).intern()
  }
}
