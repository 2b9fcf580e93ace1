/*
 * Exposes the Windows user-environment functions to Kotlin through a JNA StdCallLibrary interface,
 * loaded once into the companion's INSTANCE. The library name is built at class initialisation by
 * passing decodeChars output to decodeString, so both helpers must succeed before any method can
 * be called.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.f
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * JNA binding for CreateEnvironmentBlock and DestroyEnvironmentBlock.
 */
interface Win32Userenv : StdCallLibrary {

  companion object {

    /**
     * Native.load binds each interface method by its name, and UNICODE_OPTIONS selects
     * wide-character mapping.
     */
    val INSTANCE: Win32Userenv = Native.load(decodeString(86, decodeChars("")), Win32Userenv::class.java, W32APIOptions.UNICODE_OPTIONS)

    // XORs every character with the seed and a key that repeats every seven positions
    private fun decodeString(seed: Int, chars: CharArray): String {
      // Index 9, for example, uses the entry for 9 % 7 = 2, combined with the seed.
      for (index in chars.indices) {
        chars[index] = (chars[index].code xor (seed xor when (index % 7) {
          0 -> 23
          1 -> 120
          2 -> 2
          3 -> 64
          4 -> 11
          5 -> 82
          else -> 68
        })).toChar()
      }
      return String(chars).intern()
    }

    private fun decodeChars(str: String): CharArray {
      val chars: CharArray = str.toCharArray()
      // Only a one-character input is changed here: it is XORed with 68, the value decodeString
      // uses for index 6. Longer inputs pass through unchanged.
      if (chars.size < 2) chars[0] = (chars[0].code xor 68).toChar()
      return chars
    }


  }

  /**
   * On success the new block's pointer is written into lpEnvironment, and that pointer is what
   * DestroyEnvironmentBlock takes.
   */
  fun CreateEnvironmentBlock(lpEnvironment: PointerByReference, phToken: f, inherit: Boolean): Boolean

  /**
   * Each block obtained from CreateEnvironmentBlock is released here.
   */
  fun DestroyEnvironmentBlock(pEnvironment: Pointer): Boolean
}
