/*
 * Returns true only on a Mac, as JNA reports it, when the settings' lazy path equals a decoded
 * name built once at object initialisation.
 */
package com.jetbrains.toolbox

import com.sun.jna.Platform

object MacOsCheck : () -> Boolean {
  override fun invoke(): Boolean = isMacOs()

  /**
   * Platform.isMac() is checked first, so getLazyPath runs only on macOS.
   */
  fun isMacOs() = Platform.isMac() && Settings.instance.getLazyPath() == expectedName

  private val expectedName = xorDecode(52, toXorChars(""))

  private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    // A one-char input gets an extra xor with 107 before xorDecode.
    if (chars.size < 2) chars[0] = (chars[0].toInt() xor 107).toChar()
    return chars
  }

  private fun xorDecode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val y = when (i % 7) {
        1 -> 58
        2 -> 9
        3 -> 110
        4 -> 68
        5 -> 42
        0 -> 12
        else -> 107
      }
      chars[i] = (chars[i].toInt() xor (key xor y)).toChar()
    }
    return String(chars).intern()
  }
}
