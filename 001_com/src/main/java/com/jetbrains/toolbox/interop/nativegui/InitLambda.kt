/*
 * Runs a one-step shutdown task: run logs entry 1 of a decoded string table, then asks the owning
 * statistics object to send a performance shutdown report, suspending until that call returns. The
 * table is unpacked once, when the companion is first used.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ToolboxStatistics
import org.tinylog.kotlin.Logger

internal class InitLambda(private val owner: ToolboxStatistics) {

  private companion object {
    // Unpacks the encoded string table: each chunk's length is stored in the character before it.
    @Suppress("UNCHECKED_CAST")
    private val scratch: Array<String> = run {
      val result = arrayOfNulls<String>(3)
      var count = 0
      val packed = ""
      val length = packed.length
      // This character's code fixes only the first chunk's length; each later length is read from
      // the character before that chunk.
      var chunk = '/'.code
      var pos = -1
      while (true) {
        pos++
        result[count++] = decodeString(26, decodeChars(packed.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) break
        chunk = packed[pos].code
      }
      result as Array<String>
    }

    private fun decodeChars(input: String): CharArray {
      val buf = input.toCharArray()
      // The extra XOR applies only to single-character chunks.
      if (buf.size < 2) {
        buf[0] = (buf[0].code xor 0x1a).toChar()
      }
      return buf
    }

    private fun decodeString(seed: Int, buffer: CharArray): String {
      for (index in buffer.indices) {
        // The key cycles every seven characters; index 7 reuses the key of index 0.
        val part = when (index % 7) {
          0 -> 113
          1 -> 24
          2 -> 23
          3 -> 19
          4 -> 14
          5 -> 4
          else -> 26
        }
        buffer[index] = (buffer[index].code xor (seed xor part)).toChar()
      }
      return String(buffer).intern()
    }
  }

  suspend fun run() {
    // The log comes before the send, so it is written even if sendPerformanceShutdown throws.
    Logger.info(scratch[1])
    owner.sendPerformanceShutdown()
  }
}
