/*
 * Binds two Win32 functions through JNA for creating and releasing a user environment block,
 * loading the native library once into INSTANCE with Unicode options. The library name comes from
 * the companion's XOR helpers at class load, and a block from CreateEnvironmentBlock is to be
 * released with DestroyEnvironmentBlock.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.f
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface Win32Userenv : StdCallLibrary {
  fun CreateEnvironmentBlock(lpEnvironment: PointerByReference, phToken: f, inherit: Boolean): Boolean

  fun DestroyEnvironmentBlock(pEnvironment: Pointer): Boolean

  companion object {
    val INSTANCE: Win32Userenv =
      Native.load(decodeString(62, decodeChars("")), Win32Userenv::class.java, W32APIOptions.UNICODE_OPTIONS)!!

    // Flips the single character of a one-character literal.
    private fun decodeChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x49).toChar()
      }
      return chars
    }

    // Decodes a literal with a position-dependent XOR key.
    private fun decodeString(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask is seed xor key(i mod 7): with seed 62, index 0 uses 62 xor 16 = 46, and index
        // 7 reuses that mask.
        val key = when (index % 7) {
          0 -> 16
          1 -> 46
          2 -> 14
          3 -> 96
          4 -> 85
          5 -> 35
          else -> 73
        }

        chars[index] = (chars[index].code xor (seed xor key)).toChar()
      }

      return String(chars).intern()
    }
  }
}
