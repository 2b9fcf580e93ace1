/*
 * Wraps a suspend block so that running it in a coroutine scope logs any Throwable instead of
 * letting it propagate out of launchBlock. The log message comes from a three-entry table that the
 * companion object decodes once, using key 37 and a seven-position cycling XOR mask.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

internal class LoggingLaunchBlock(
  private val block: suspend () -> Unit
) {
  companion object {
    // Encoded string table, split into length-prefixed segments
    private val strings: Array<String> = run {
      val table = Array(3) { "" }
      var count = 0
      val blob = ""
      val length = blob.length
      var segmentLength = '\''.code
      var position = -1
      // The first segment is 39 characters long, the code of a single quote; each later length is
      // read from the character after the previous segment.
      while (true) {
        position++
        table[count++] = decodeString(37, decodeChars(blob.substring(position, position + segmentLength)))
        position += segmentLength
        if (position >= length) {
          break
        }
        segmentLength = blob[position].code
      }
      table
    }

    private fun decodeChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x65).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 106
          1 -> 72
          2 -> 98
          3 -> 17
          4 -> 31
          5 -> 45
          else -> 101
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  suspend fun CoroutineScope.launchBlock() {
    try {
      block()
    } catch (t: Throwable) {
      // The failure stops here: the throwable and strings[0] go to Logger.c, nothing is rethrown,
      // and launchBlock returns normally.
      Logger.c(t, strings[0])
    }
  }
}
