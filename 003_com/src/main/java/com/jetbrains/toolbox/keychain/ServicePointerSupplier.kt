/*
 * Supplies native memory holding one fixed string, decoded once when the object is initialized.
 * Decoding uses key 5 with its own seven-value XOR mask table, plus an extra XOR with 0x26 for
 * single-char input. Each invoke returns the result of stringPointer on the cached value.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

private object ServicePointerSupplier : () -> CloseableMemory {
  private val value = decode(5, unmask(""))

  override fun invoke() = value.stringPointer()

  private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x26).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 63
        1 -> 77
        2 -> 115
        3 -> 33
        4 -> 114
        5 -> 107
        else -> 38
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
