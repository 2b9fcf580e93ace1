/*
 * Binds GetACP from a Windows library to read the active ANSI code page. INSTANCE loads that
 * library under a name decoded at companion init. If the load yields null, a fallback object
 * returns 0.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import kotlin.rP

interface Win32Nls : StdCallLibrary {
  @rP
  fun GetACP(): Int

  companion object {
    val INSTANCE: Win32Nls =
      Native.load(decodeString(57, decodeChars("")), Win32Nls::class.java, W32APIOptions.UNICODE_OPTIONS)
      
      ?: object : Win32Nls {
        @rP
        override fun GetACP(): Int = 0
      }

    private fun decodeString(decodeKey: Int, encoded: CharArray): String {
      var i = 0
      val len = encoded.size
      while (true) {
        if (i < len) {
          // At index 3 the mask is 57 xor 94, and the cycle repeats every 7 chars.
          encoded[i] = (encoded[i].code xor (decodeKey xor when (i % 7) {
            0 -> 40
            1 -> 77
            2 -> 50
            3 -> 94
            4 -> 10
            5 -> 94
            else -> 105
          })).toChar()
          i = i + 1
        }
        else {
          return String(encoded).intern()
        }
      }
    }

    private fun decodeChars(s: String): CharArray {
      val encoded = s.toCharArray()
      // Single-char inputs get an extra XOR with 105.
      if (encoded.size < 2) encoded[0] = (encoded[0].code xor 105).toChar()
      return encoded
    }
  }
}
