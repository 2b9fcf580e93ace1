/*
 * Supplies native memory holding one fixed string, decoded once when the object is initialized.
 * Decoding uses key 97 with its own seven-value XOR mask table, plus an extra XOR with 0x43 for
 * single-char input. Each invoke returns the result of stringPointer on the cached value.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

private object KeyPointerSupplier : () -> CloseableMemory {
  private val value = decode(97, unmask(""))

  override fun invoke() = value.stringPointer()

  private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x43).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 127
        1 -> 73
        2 -> 57
        3 -> 43
        4 -> 12
        5 -> 21
        else -> 67
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
