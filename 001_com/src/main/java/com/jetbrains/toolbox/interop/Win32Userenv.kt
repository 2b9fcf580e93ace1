/*
 * JNA stdcall binding for creating and freeing an environment block for a token, loaded with
 * Unicode options from a library name built by the companion's decoding helpers.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.c_2
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

internal interface Win32Userenv : StdCallLibrary {
  companion object {
    /**
     * Loaded on first companion access whatever the OS; the !! turns a null load result into an
     * exception.
     */
    val INSTANCE: Win32Userenv = Native.load(decodeString(13, decodeChars("")), Win32Userenv::class.java, W32APIOptions.UNICODE_OPTIONS)!!

    private fun decodeChars(input: String): CharArray {
      val buf = input.toCharArray()
      if (buf.size < 2) {
        buf[0] = (buf[0].code xor 0x4d).toChar()
      }
      return buf
    }

    /**
     * Each character is XORed with seed XOR a key that cycles every seven positions.
     */
    private fun decodeString(seed: Int, buffer: CharArray): String {
      for (index in buffer.indices) {
        val part = when (index % 7) {
          0 -> 122
          1 -> 17
          2 -> 30
          3 -> 117
          4 -> 10
          5 -> 35
          else -> 77
        }
        buffer[index] = (buffer[index].code xor (seed xor part)).toChar()
      }
      return String(buffer).intern()
    }
  }

  /**
   * A block returned through lpEnvironment is released by passing its pointer to
   * DestroyEnvironmentBlock.
   */
  fun CreateEnvironmentBlock(lpEnvironment: PointerByReference, phToken: c_2, inherit: Boolean): Boolean
  fun DestroyEnvironmentBlock(pEnvironment: Pointer): Boolean
}
