/*
 * Supplies native memory holding a fixed key string. The string is computed once by XOR-masking
 * its characters with a position-dependent key. Each invoke hands that cached value to
 * stringPointer and returns the CloseableMemory it produces.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

private object StringPointerProvider : () -> CloseableMemory {
  /**
   * Computed once at object initialization and interned, so repeated invokes share one String.
   */
  private val key = decodeString(79, prepareChars(""))

  override fun invoke(): CloseableMemory = key.stringPointer()

  private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      // Only single-character input is changed, by XOR with 0x19.
      chars[0] = (chars[0].toInt() xor 0x19).toChar()
    }
    return chars
  }

  // Reverses the position-dependent XOR applied to an obfuscated literal.
  private fun decodeString(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 47
        1 -> 108
        2 -> 70
        3 -> 56
        4 -> 114
        5 -> 118
        else -> 25
      }
      // For example, index 2 has mask 70, so the key is 79 xor 70 = 9.
      chars[index] = (chars[index].toInt() xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
