/*
 * Forwards a MessageBuffer, unchanged, to the service held by its ResponseLauncher, in one suspend
 * call. The companion decodes up to two strings with seed 84 when the class initialises.
 */
package com.jetbrains.toolbox.interop.nativegui

internal class SendMessageCoroutine(private val launcher: ResponseLauncher, private val message: MessageBuffer) {
  suspend fun invokeSuspend(): Unit {
    val service = launcher.service

    // The buffer is passed as it is, without calling readMessage, unlike the receive and buffer
    // steps.
    service.a(message)
  }

  companion object {
    private var messages: Array<String?> = arrayOfNulls(0)

    // Splits the encoded source into length-prefixed chunks and decodes each one
    init {
      // The first chunk here is 47 characters. Each later length is read from the character at the
      // current pos.
      val ss = arrayOfNulls<String>(2)
      var count = 0
      val source = ""
      val length = "".length
      var chunkLength = 47
      var pos = -1
      while (true) {
        pos++
        val decoded = decodeString(84, decodeChars(source.substring(pos, pos + chunkLength)))
        ss[count++] = decoded
        pos += chunkLength
        // Decoding ends when pos reaches the source length.
        if (pos >= length) {
          break
        }
        chunkLength = source[pos].code
      }
      messages = ss
    }

    private fun decodeChars(str: String): CharArray {
      val chars: CharArray = str.toCharArray()
      // Only one-character input is changed, XORed with 44, the index-6 key.
      if (chars.size < 2) chars[0] = (chars[0].code xor 44).toChar()
      return chars
    }

    // XORs every character with the seed and a key that repeats every seven positions
    private fun decodeString(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        chars[index] = (chars[index].code xor (seed xor when (index % 7) {
          0 -> 58
          1 -> 111
          2 -> 72
          3 -> 123
          4 -> 25
          5 -> 102
          else -> 44
        })).toChar()
      }
      return String(chars).intern()
    }


  }
}
