/*
 * Binds the Win32 environment-block pair through JNA with Unicode options, so String parameters
 * map to wide strings. The block that CreateEnvironmentBlock stores in lpEnvironment must later be
 * released by passing its value to DestroyEnvironmentBlock. The library is loaded when the
 * companion initialises, with no platform check.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface Win32Userenv : StdCallLibrary {
  @Suppress("FunctionName")
  /** Generates the environment variables for the specified user.*/
  fun CreateEnvironmentBlock(lpEnvironment: PointerByReference, phToken: WinNT.HANDLE, inherit: Boolean): Boolean

  @Suppress("FunctionName")
  /** Frees the environment variables created by CreateEnvironmentBlock().
   *
   * @param pEnvironment The environment.
   *
   * @return `true` if successful.
   *
   */
  fun DestroyEnvironmentBlock(pEnvironment: Pointer): Boolean

  companion object {
    val INSTANCE: Win32Userenv

    init {
      val i = 22
      val toChars: (s: String) -> CharArray = { s ->
        val cs = s.toCharArray()
        if (cs.size < 2) {
          cs[0] = (cs[0].code xor 0x65).toChar()
        }
        cs
      }
      // Each char is XORed with the key i combined with a mask picked by its index mod 7, so index
      // 8 reuses the mask of index 1; the resulting string is interned.
      val dec1: (i: Int, cs: CharArray) -> String = {i, cs ->
        for (i5 in cs.indices) {
           cs[i5] = (cs[i5].code xor (i xor (when(i5 % 7) {
             0 -> 64
             1 -> 82
             2 -> 19
             3 -> 97
             4 -> 4
             5 -> 125
             else ->101
           }))).toChar()
         }
         String(cs).intern()
      }

      INSTANCE = Native.load(dec1(i, toChars("")), Win32Userenv::class.java, W32APIOptions.UNICODE_OPTIONS)!!
    }
  }
}
