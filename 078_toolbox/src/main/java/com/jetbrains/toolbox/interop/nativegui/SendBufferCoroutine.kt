/*
 * Runs one send step. It reads the service from its ResultLauncher and passes it readMessage
 * applied to the rX message given at construction. The companion decodes up to two strings with
 * seed 75 when the class initialises.
 */
package com.jetbrains.toolbox.interop.nativegui

import kotlin.rX

internal class SendBufferCoroutine(private val launcher: ResultLauncher, private val message: rX) {
  suspend fun invokeSuspend(): Unit {
    val service = launcher.service

    // readMessage runs before service.a, so a failure there stops the call.
    service.a(readMessage(message))
  }

  companion object {
    private var messages: Array<String?> = arrayOfNulls(0)

    // Splits the encoded source into length-prefixed chunks and decodes each one
    init {
      // Chunks are length-prefixed: the first has 10 characters, and each later one's length is
      // the code of the character at pos.
      val ss = arrayOfNulls<String>(2)
      var count = 0
      val source = ""
      val length = "".length
      var chunkLength = 10
      var pos = -1
      while (true) {
        pos++
        val decoded = decodeString(75, decodeChars(source.substring(pos, pos + chunkLength)))
        ss[count++] = decoded
        pos += chunkLength
        // The loop stops once pos reaches the source length, which leaves at most two decoded
        // strings.
        if (pos >= length) {
          break
        }
        chunkLength = source[pos].code
      }
      messages = ss
    }

    private fun decodeChars(str: String): CharArray {
      val chars: CharArray = str.toCharArray()
      // A one-character input is XORed with 118, the index-6 key, and longer inputs are untouched.
      if (chars.size < 2) chars[0] = (chars[0].code xor 118).toChar()
      return chars
    }

    // XORs every character with the seed and a key that repeats every seven positions
    private fun decodeString(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        chars[index] = (chars[index].code xor (seed xor when (index % 7) {
          0 -> 69
          1 -> 29
          2 -> 58
          3 -> 56
          4 -> 1
          5 -> 48
          else -> 118
        })).toChar()
      }
      return String(chars).intern()
    }


  }
}
