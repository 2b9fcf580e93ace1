/*
 * Supplies an empty It as the default value whenever a settings map has no entry for a key, and is
 * used by EncryptedSettingsStore's computeIfAbsent.
 */
package com.jetbrains.toolbox.keychain

import b.b.c.It
import java.util.function.Function

internal object EmptyMapFunction : Function<String, It> {
  private val parameterName = decodeString(88, prepareChars(""))

  /**
   * Ignores the key and builds a fresh It over an empty map on every call.
   */
  override fun apply(key: String): It = It(emptyMap())

  private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].toInt() xor 15).toChar()
    }

    return chars
  }

  private fun decodeString(seed: Int, chars: CharArray): String {
    // Each char is XORed with the seed combined with a value picked by index modulo 7.
    chars.forEachIndexed { index, c -> chars[index] = (c.toInt() xor (seed xor when (index % 7) {
      0 -> 94
      1 -> 58
      2 -> 90
      3 -> 106
      4 -> 24
      5 -> 8
      else -> 15
    })).toChar() }

    return String(chars).intern()
  }
}
