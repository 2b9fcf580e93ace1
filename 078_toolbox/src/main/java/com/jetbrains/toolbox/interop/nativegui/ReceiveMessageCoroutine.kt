/*
 * Runs one receive step. It takes the message and service from its ReceiverLauncher and hands the
 * result of readMessage to service.a. The companion decodes up to two strings with seed 33 when
 * the class initialises.
 */
package com.jetbrains.toolbox.interop.nativegui

internal class ReceiveMessageCoroutine(private val launcher: ReceiverLauncher) {
  suspend fun invokeSuspend(): Unit {
    val request = launcher.message

    val service = launcher.service

    // readMessage finishes before service.a is called, so an exception it throws means service.a
    // is never called.
    service.a(readMessage(request))
  }

  companion object {
    private var messages: Array<String?> = arrayOfNulls(0)

    // Splits the encoded source into length-prefixed chunks and decodes each one
    init {
      // The first chunk is 10 characters long. After each chunk, the character at pos gives the
      // length of the next, until pos reaches the end.
      val ss = arrayOfNulls<String>(2)
      var count = 0
      val source = ""
      val length = "".length
      var chunkLength = 10
      var pos = -1
      while (true) {
        pos++
        val decoded = decodeString(33, decodeChars(source.substring(pos, pos + chunkLength)))
        ss[count++] = decoded
        pos += chunkLength
        if (pos >= length) {
          break
        }
        chunkLength = source[pos].code
      }
      messages = ss
    }

    private fun decodeChars(str: String): CharArray {
      val chars: CharArray = str.toCharArray()
      // Only one-character input is altered, XORed with 71, the index-6 key.
      if (chars.size < 2) chars[0] = (chars[0].code xor 71).toChar()
      return chars
    }

    // XORs every character with the seed and a key that repeats every seven positions
    private fun decodeString(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        chars[index] = (chars[index].code xor (seed xor when (index % 7) {
          0 -> 26
          1 -> 101
          2 -> 15
          3 -> 18
          4 -> 43
          5 -> 82
          else -> 71
        })).toChar()
      }
      return String(chars).intern()
    }


  }


}
