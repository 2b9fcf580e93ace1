/*
 * Supplies native memory holding a fixed attribute-name string whenever it is invoked. The name is
 * derived once, at initialization, from prepare and then decode with key 117. Each invocation
 * hands the cached string to stringPointer.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

internal object ServiceAttributeProvider : () -> CloseableMemory {
  private val ATTRIBUTE_NAME: String = decode(117, prepare(""))

  override fun invoke(): CloseableMemory = stringPointer(ATTRIBUTE_NAME)

  private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      // Only single-character input gets this extra XOR with 0x56.
      chars[0] = (chars[0].code xor 0x56).toChar()
    }
    return chars
  }

  // Reverses the XOR obfuscation of a string constant.
  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 97
        1 -> 81
        2 -> 55
        3 -> 54
        4 -> 20
        5 -> 21
        else -> 86
      }
      // Each character is XORed with key xor a mask cycling every seven positions.
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
