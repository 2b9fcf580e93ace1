/*
 * Binds two Win32 user-environment calls through JNA with W32APIOptions.UNICODE_OPTIONS. The
 * library loads when the companion initializes, with no OS check. Its name is decoded from a
 * literal by decryptChars, then decryptString.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * Windows API for user environment management using JNA.
 */
internal interface Win32Userenv : StdCallLibrary {
  /**
   * Creates an environment block for the specified user token.
   */
  fun CreateEnvironmentBlock(
    lpEnvironment: PointerByReference,
    phToken: WinNT.HANDLE,
    inherit: Boolean
  ): Boolean

  /**
   * Releases an environment block created by CreateEnvironmentBlock.
   */
  fun DestroyEnvironmentBlock(pEnvironment: Pointer): Boolean

  companion object {
    /**
     * Native.load runs during companion initialization, so a load failure surfaces at the first
     * use of INSTANCE.
     */
    val INSTANCE: Win32Userenv = Native.load(
      decryptString(114, decryptChars("")),
      Win32Userenv::class.java,
      W32APIOptions.UNICODE_OPTIONS
    )

    private fun decryptChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xe).toChar()
      }
      return chars
    }

    private fun decryptString(key: Int, chars: CharArray): String {
      var index = 0
      while (index < chars.size) {
        val mask: Int = when (index % 7) {
          0 -> 24
          1 -> 74
          2 -> 32
          3 -> 66
          4 -> 26
          5 -> 104
          else -> 14
        }
        // Each char is XORed with key xor a mask that repeats every 7 positions; with key 114,
        // index 0 uses 114 xor 24 = 106.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
        index++
      }
      return String(chars).intern()
    }
  }
}
