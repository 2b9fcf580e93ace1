/*
 * Declares a JNA binding for one process-enumeration call and creates it from a small table of
 * encoded strings. The companion fills the strings table first, because it is declared above
 * INSTANCE, and INSTANCE then loads the native library named by entry 1. The library is loaded
 * only when Settings reports Windows, so on any other OS the binding is null.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.Settings
import com.sun.jna.Library
import com.sun.jna.Native

internal interface Win32Psapi : Library {
  fun EnumProcesses(pProcessIds: IntArray?, cb: Int, pBytesReturned: IntArray?): Boolean

  companion object {
    // Unpacks the encoded string table: each chunk's length is stored in the character before it.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      val result = arrayOfNulls<String>(2)
      var count = 0
      val packed = ""
      val length = packed.length
      var chunk = 'M'.code
      // Starting at -1 lets the increment at the top of the loop land on the first chunk; after
      // each chunk, pos points at the next length character.
      var pos = -1
      while (true) {
        pos++
        result[count++] = decodeString(20, decodeChars(packed.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) break
        chunk = packed[pos].code
      }
      result as Array<String>
    }

    /**
     * Callers must null-check this value, because it is null off Windows; a null from loadLibrary
     * becomes an exception carrying entry 0 as its message.
     */
    val INSTANCE: Win32Psapi? = if (Settings.instance.isWindowsOs()) Native.loadLibrary(strings[1], Win32Psapi::class.java) ?: throw NullPointerException(strings[0]) else null

    private fun decodeChars(input: String): CharArray {
      val buf = input.toCharArray()
      if (buf.size < 2) {
        // Only single-character chunks get this extra XOR; longer ones pass through unchanged to
        // decodeString.
        buf[0] = (buf[0].code xor 0x11).toChar()
      }
      return buf
    }

    private fun decodeString(seed: Int, buffer: CharArray): String {
      for (index in buffer.indices) {
        // The key repeats every seven characters, so index 9 uses the same key as index 2.
        val part = when (index % 7) {
          0 -> 66
          1 -> 56
          2 -> 116
          3 -> 102
          4 -> 88
          5 -> 4
          else -> 17
        }
        buffer[index] = (buffer[index].code xor (seed xor part)).toChar()
      }
      return String(buffer).intern()
    }
  }
}
