package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.bridge.TrayService
import kotlin.jvm.internal.Lambda

internal class NotifyMessageHandler(private val dispatcher: CommandDispatcher) :
  Lambda<Unit>(1),
  Function1<String, Unit> {
  override fun invoke(p1: String) = sendMessage(p1)

  fun sendMessage(s: String) {
    dispatcher.getNotifications().sendMessage(
      TrayService.buildTextMessage(strings[2], strings[0], s)
    )
  }
  companion object {
    // Decodes the XOR-encoded string table; each entry after the first is prefixed by its length.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      val array = arrayOfNulls<String>(3)
      var last = 0
      val encoded = ""
      val length = encoded.length
      // The first entry is six characters wide. The code of each following length character sets
      // the next width.
      var stride = 6
      var index = -1
      while (true) {
        index++
        array[last++] = xorDecode(121, toCharBuffer(encoded.substring(index, index + stride)))
        index += stride
        if (index >= length) {
          break
        }
        // A length character with code 4 makes the next slice four characters long.
        stride = encoded.get(index).toInt()
      }
      array as Array<String>
    }


    private fun toCharBuffer(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Only a one-character entry gets the extra XOR with 12.
        chars[0] = (chars[0].toInt() xor 12).toChar()
      }
      return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every seven characters, so characters 0 and 7 are XORed with the same
        // value.
        chars[i] = (chars[i].toInt() xor (key xor intArrayOf(25, 82, 83, 74, 118, 60, 12)[i % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
