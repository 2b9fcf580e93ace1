/*
 * Supplies native memory holding a fixed attribute-name string whenever it is invoked. The name is
 * computed once, when the object initializes, by running prepare and then decode with key 104.
 * Each call passes that cached string to stringPointer and returns the resulting CloseableMemory.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

internal object AccountAttributeProvider : () -> CloseableMemory {
  private val ATTRIBUTE_NAME: String = decode(104, prepare(""))

  override fun invoke(): CloseableMemory = stringPointer(ATTRIBUTE_NAME)

  private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      // Only a one-character input gets this extra XOR with 0x29; longer strings pass through
      // unchanged.
      chars[0] = (chars[0].code xor 0x29).toChar()
    }
    return chars
  }

  // Reverses the XOR obfuscation of a string constant.
  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 59
        1 -> 15
        2 -> 68
        3 -> 73
        4 -> 15
        5 -> 58
        else -> 41
      }
      // Each character is XORed with key xor a mask that repeats every seven positions, so running
      // the same step again restores the input.
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
