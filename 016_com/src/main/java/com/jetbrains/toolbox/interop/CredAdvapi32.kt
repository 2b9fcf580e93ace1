/*
 * Declares JNA stdcall bindings for the Windows credential functions that read, write, delete and
 * free stored credentials. They are loaded with Unicode options so String arguments map to
 * wide-character calls. The library name is produced at companion init by an in-place XOR decode
 * over a seven-entry cycle.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface CredAdvapi32 : StdCallLibrary {

  /**
   * On success pcredential receives native memory that is released through CredFree.
   */
  fun CredRead(targetName: String, type: Int, flags: Int, pcredential: PCREDENTIAL): Boolean
  fun CredWrite(credential: CREDENTIAL, flags: Int): Boolean
  fun CredDelete(targetName: String, type: Int, flags: Int): Boolean
  fun CredFree(credential: Pointer)

  companion object {
    // Loading happens when the companion is first touched, and Native.load throws if the library
    // cannot be found.
    val INSTANCE : CredAdvapi32 = Native.load(decodeString(40, decodeChars("")), CredAdvapi32::class.java, W32APIOptions.UNICODE_OPTIONS)

    private fun decodeString(decodeKey: Int, encoded: CharArray): String {
      var i = 0
      val len = encoded.size
      while (true) {
        if (i < len) {
          // At index 4 the mask is 40 xor 104, and the cycle repeats every 7 chars.
          encoded[i] = (encoded[i].code xor (decodeKey xor when (i % 7) {
            0 -> 36
            1 -> 43
            2 -> 41
            3 -> 26
            4 -> 104
            5 -> 73
            else -> 55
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
      // Single-char inputs get an extra XOR with 55.
      if (encoded.size < 2) encoded[0] = (encoded[0].code xor 55).toChar()
      return encoded
    }
  }

}
