/*
 * Runs InteropBootstrap.dispatch with the pump's bootstrap channel, the options and the pump's
 * frontend, and logs any Throwable rather than rethrowing it. The log message comes from a string
 * table that the companion object builds once, from two segments of length-prefixed chunks.
 */
package com.jetbrains.toolbox.interop.nativegui

import a.bB
import org.tinylog.kotlin.Logger

internal class NativePumpLauncher(
  private val owner: NativeGuiPump,
  private val options: bB,
) {
  suspend fun run() {
    try {
      // The frontend must be set before run; if it is null, !! throws and the catch below logs it.
      InteropBootstrap.dispatch(owner.bootstrapChannel, options, owner.frontend!!)
    } catch (exception: Throwable) {
      Logger.error(exception, strings[2])
    }
  }

  companion object {
    // Decodes the obfuscated string table in two segments with different keys.
    private val strings: Array<String> = run {
      val table = Array(4) { "" }
      var count = 0
      var source = ""
      var length = "".length
      var chunkLength = '/'.code
      var position = -1
      var key = 52
      // Each pass decodes one chunk into the next table slot. When the key-52 segment runs out,
      // the loop switches to the second segment with key 7, and it stops once that segment ends.
      while (true) {
        position++
        table[count++] = decode(key, scramble(source.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
          // The character after a chunk gives the next chunk's length, and position++ at the top
          // of the loop skips it.
          chunkLength = source[position].code
          continue
        }
        if (key == 7) {
          break
        }
        source = ""
        length = "".length
        chunkLength = '"'.code
        position = -1
        key = 7
      }
      table
    }

    private fun scramble(string: String): CharArray {
      val chars = string.toCharArray()
      // A one-character chunk gets an extra XOR with 0x2c. Longer chunks pass through unchanged.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2c).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every seven indexes and is XORed with the key, so index 8 uses 48 xor
        // key.
        val mask = when (index % 7) {
          0 -> 74
          1 -> 48
          2 -> 44
          3 -> 86
          4 -> 53
          5 -> 78
          else -> 44
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
