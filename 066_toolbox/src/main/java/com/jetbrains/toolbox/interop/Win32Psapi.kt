/*
 * Binds Win32 EnumProcesses through JNA as INSTANCE, which is null unless OsType.isWindows() is
 * true. The library name comes from strings[1], which the companion builds by cutting a packed
 * string into pieces and passing each through decryptChars, then decryptString.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.OsType
import com.sun.jna.Library
import com.sun.jna.Native

/**
 * Windows API for process enumeration (Win32 Process Status API) using JNA.
 * The library is only loaded on Windows.
 */
internal interface Win32Psapi : Library {
  /**
   * cb is the byte size of pProcessIds, so n ids need cb = n * 4; pBytesReturned[0] receives the
   * number of bytes written.
   */
  fun EnumProcesses(pProcessIds: IntArray?, cb: Int, pBytesReturned: IntArray?): Boolean

  companion object {
    // Decodes the string constants of this class.
    private val strings: Array<String> = run {
      val decoded = Array(2) { "" }
      var count = 0
      val packed = ""
      val length = packed.length
      var chunk = 77
      var pos = -1
      while (true) {
        pos++
        val text = decryptString(19, decryptChars(packed.substring(pos, pos + chunk)))
        decoded[count++] = text
        pos += chunk
        if (pos >= length) break
        // The char after each piece gives the next piece's length, and the pos++ at the loop top
        // skips that char.
        chunk = packed[pos].code
      }
      decoded
    }

    val INSTANCE: Win32Psapi? = if (OsType.isWindows()) 
        Native.loadLibrary(strings[1], Win32Psapi::class.java) 
      else 
        null

    private fun decryptChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // Only one-character pieces get this extra XOR.
        chars[0] = (chars[0].code xor 0x55).toChar()
      }
      return chars
    }

    private fun decryptString(key: Int, chars: CharArray): String {
      var index = 0
      while (index < chars.size) {
        val mask: Int = when (index % 7) {
          0 -> 58
          1 -> 6
          2 -> 117
          3 -> 89
          4 -> 123
          5 -> 40
          else -> 85
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
        index++
      }
      return String(chars).intern()
    }
  }
}
