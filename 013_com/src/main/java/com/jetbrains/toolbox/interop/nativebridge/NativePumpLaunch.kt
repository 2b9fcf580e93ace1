/*
 * Runs handleRequest on the pump's outbox with the given settings and the pump's context, and logs
 * any Throwable through ZVk.Zc with the fourth table string instead of propagating it. The strings
 * table is built once, when the companion initializes, from two packed segments of length-prefixed
 * chunks.
 */
package com.jetbrains.toolbox.interop.nativebridge

import Zb.Zy3

import org.tinylog.Za.ZVk

internal class NativePumpLaunch(private val pump: NativePump, private val settings: Zy3) {
    /**
     * The context!! check runs inside the try, so a null context ends up logged like any other
     * failure.
     */
    suspend operator fun invoke() { try { handleRequest(pump.outbox, settings, pump.context!!) } catch (e: Throwable) { ZVk.Zc(e, strings[3]) } }
    companion object {
      // Decoded from a packed table of length-prefixed chunks; the second segment uses another key.
      private val strings: Array<String> = run {
        val array = arrayOfNulls<String>(4)
        var i = 0
        var key = 24
        var packed = ""
        var length = packed.length
        var chunk = '/'.code
        var offset = -1
        var lastSegment = false
        while (true) {
          offset++
          array[i++] = decode(key, flipSingle(packed.substring(offset, offset + chunk)))
          offset += chunk
          if (offset < length) {
            chunk = packed[offset].code
            continue
          }
          if (lastSegment) break
          lastSegment = true
          packed = ""
          length = packed.length
          // The second segment starts with a fixed first chunk of 3 characters and key 70. The
          // first segment starts from '/' and key 24.
          chunk = 3
          offset = -1
          key = 70
        }
        @Suppress("UNCHECKED_CAST")
        array as Array<String>
      }

      private fun flipSingle(s: String): CharArray {
        val chars = s.toCharArray()
        // Only a one-character chunk gets this extra XOR with 0xf. Longer chunks pass through
        // unchanged.
        if (chars.size < 2) chars[0] = (chars[0].code xor 0xf).toChar()
        return chars
      }

      private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
          val mask = when (index % 7) {
            0 -> 117
            1 -> 116
            2 -> 115
            3 -> 3
            4 -> 100
            5 -> 115
            else -> 15
          }
          // The mask repeats every seven characters, so index 8 uses mask 116, the same as index
          // 1.
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
      }
    }
}
