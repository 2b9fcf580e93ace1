/*
 * Supplies native memory holding a fixed label string. The label is computed once, when the object
 * is first used, by XOR-masking its characters. Each invoke passes that cached string to
 * stringPointer and returns the resulting CloseableMemory.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

private object LabelPointerProvider : () -> CloseableMemory {
  /**
   * Interned and held for the object's lifetime, so every invoke starts from the same String
   * instance.
   */
  private val label = decodeString(108, prepareChars(""))

  override fun invoke(): CloseableMemory = label.stringPointer()

  private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      // Only a one-character input is altered, by XOR with 0x5b; longer inputs come back
      // unchanged.
      chars[0] = (chars[0].toInt() xor 0x5b).toChar()
    }
    return chars
  }

  // Reverses the position-dependent XOR applied to an obfuscated literal.
  private fun decodeString(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 102
        1 -> 14
        2 -> 112
        3 -> 99
        4 -> 52
        5 -> 3
        else -> 91
      }
      // The key is seed xor a mask picked by index mod 7. For example, index 8 gives 8 % 7 = 1, so
      // the mask is 14 and the key is 108 xor 14 = 98. Applying the same key twice restores a
      // character.
      chars[index] = (chars[index].toInt() xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
