/*
 * Declares two native functions that JNA binds when INSTANCE is first loaded: one creates an
 * environment block from a token and one releases it. The library name passed to Native.load is
 * rebuilt at class initialisation by toChars and decode.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.f
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface Win32Userenv : StdCallLibrary {
  /**
   * On success the native block's address is written into lpEnvironment, and that block must later
   * be passed to DestroyEnvironmentBlock.
   */
  fun CreateEnvironmentBlock(lpEnvironment: PointerByReference, phToken: f, inherit: Boolean): Boolean

  fun DestroyEnvironmentBlock(pEnvironment: Pointer): Boolean

  companion object {
    /**
     * Unicode options make JNA map Kotlin strings to the wide-character API forms.
     */
    val INSTANCE: Win32Userenv = Native.load(decode(99, toChars("")), Win32Userenv::class.java, W32APIOptions.UNICODE_OPTIONS)!!

    // Restores an encoded string constant.
    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      // Only a one-character string gets this extra XOR with 0x2b; longer strings reach decode
      // unchanged.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2b).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles every seven positions. For example, index 8 uses mask 73, so with key 99
        // that char is XORed with 99 xor 73 = 42.
        val mask = when (index % 7) {
          0 -> 35
          1 -> 73
          2 -> 56
          3 -> 83
          4 -> 27
          5 -> 37
          else -> 43
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
