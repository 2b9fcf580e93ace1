/*
 * Exposes the Win32 EnumProcesses call through JNA. The native library is loaded once, when the
 * companion initialises, and only on Windows; on other platforms INSTANCE stays null, so callers
 * must check it.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.PlatformInfo
import com.sun.jna.Library
import com.sun.jna.Native

interface Win32Psapi : Library {
  /**
   * pProcessIds receives process IDs, cb is that array's size in bytes, and pBytesReturned[0]
   * receives the number of bytes written.
   */
  fun EnumProcesses(pProcessIds: IntArray?, cb: Int, pBytesReturned: IntArray?): Boolean

  companion object {
    val INSTANCE: Win32Psapi?

    init {
      val i = 75
      val toChars: (s: String) -> CharArray = { s ->
        val cs = s.toCharArray()
        if (cs.size < 2) {
          cs[0] = (cs[0].code xor 0x15).toChar()
        }
        cs
      }
      val dec1: (i: Int, cs: CharArray) -> String = {i, cs ->
        for (i5 in cs.indices) {
           cs[i5] = (cs[i5].code xor (i xor (when(i5 % 7) {
             0 -> 27
             1 -> 105
             2 -> 91
             3 -> 100
             4 -> 95
             5 -> 84
             else ->21
           }))).toChar()
         }
         String(cs).intern()
      }


      INSTANCE = if (PlatformInfo.instance.isWindows) {
        Native.loadLibrary(dec1(i, toChars("")), Win32Psapi::class.java)
      }
      else {
        null
      }
    }
  }
}
