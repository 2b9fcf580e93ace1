/*
 * Holds a string decoded once at object initialization and, on every invoke call, hands it to
 * stringPointer so the caller receives it as CloseableMemory.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

internal object StringPointerSupplierB : () -> CloseableMemory {
  private val stringValue: String = decode(116, prepare(""))

  override fun invoke(): CloseableMemory {
    return stringPointer(stringValue)
  }

  private fun prepare(encoded: String): CharArray {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x7d).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    val mask = intArrayOf(33, 76, 68, 61, 112, 105, 125)
    for (i in chars.indices) {
      // Key 116 xor mask[1] 76 gives 56, which is applied at positions 1, 8, 15 and so on.
      chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
    }
    return String(chars).intern()
  }
}
