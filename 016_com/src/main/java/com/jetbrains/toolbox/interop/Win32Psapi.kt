/*
 * Binds EnumProcesses, which fills a caller array with process IDs. INSTANCE is loaded only on
 * Windows and is null elsewhere, so callers must null-check it. The library name is the first
 * entry of a two-entry table decoded at companion init.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.PlatformInfo
import com.sun.jna.Library
import com.sun.jna.Native

interface Win32Psapi : Library {

  /**
   * cb is the array size in bytes, so 1024 IDs pass 4096; pBytesReturned[0] receives the bytes
   * written, and dividing by 4 gives the ID count.
   */
  fun EnumProcesses(pProcessIds: IntArray?, cb: Int, pBytesReturned: IntArray?): Boolean
  
  companion object {
    private val strings: Array<String?> = run {
      val arr = arrayOfNulls<String>(2)
      var counter = 0

      // Each literal is prefixed by a char holding the length of the next one
      val s = ""
      val length = s.length
      // The first chunk is 5 chars, and each later length comes from the char following the
      // previous chunk.
      var chunk = 5
      var ii = -1
      while (true) {
        ii++
        arr[counter++] = decodeString(56, decodeChars(s.substring(ii, ii + chunk)))
        ii += chunk
        if (ii >= length) {
          break
        }
        chunk = s[ii].code
      }
      arr
    }

    val INSTANCE: Win32Psapi? = if (PlatformInfo.current.isWindows()) Native.loadLibrary(strings[0], Win32Psapi::class.java) as Win32Psapi else null

    private fun decodeString(decodeKey: Int, encoded: CharArray): String {
      var i = 0
      val len = encoded.size
      while (true) {
        if (i < len) {
          // At index 5 the mask is 56 xor 15.
          encoded[i] = (encoded[i].code xor (decodeKey xor when (i % 7) {
            0 -> 36
            1 -> 86
            2 -> 90
            3 -> 36
            4 -> 12
            5 -> 15
            else -> 112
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
      // Single-char inputs get an extra XOR with 112.
      if (encoded.size < 2) encoded[0] = (encoded[0].code xor 112).toChar()
      return encoded
    }
  }
}
