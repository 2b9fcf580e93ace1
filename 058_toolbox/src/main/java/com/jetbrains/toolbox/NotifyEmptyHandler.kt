package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.bridge.TrayService
import kotlin.jvm.internal.Lambda

internal class NotifyEmptyHandler(private val dispatcher: CommandDispatcher) :
  Lambda<Unit>(1),
  Function1<Unit, Unit> {
  override fun invoke(p1: Unit) = sendEmptyNotification(p1)

  fun sendEmptyNotification(value: Unit) {
    dispatcher.getNotifications().sendMessage(
      TrayService.buildTextMessage(strings[2], strings[1], "")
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
      // The first entry is two characters wide. The width of each later entry comes from the code
      // of the length character before it.
      var stride = 2
      var index = -1
      while (true) {
        index++
        array[last++] = xorDecode(117, toCharBuffer(encoded.substring(index, index + stride)))
        index += stride
        if (index >= length) {
          break
        }
        // After this the loop bumps the index past the length character, so that character is not
        // part of the next entry.
        stride = encoded.get(index).toInt()
      }
      array as Array<String>
    }


    private fun toCharBuffer(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Only a one-character entry gets the extra XOR with 11.
        chars[0] = (chars[0].toInt() xor 11).toChar()
      }
      return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // Position i uses the mask value at i modulo 7, XORed with key 117.
        chars[i] = (chars[i].toInt() xor (key xor intArrayOf(106, 104, 124, 16, 2, 33, 11)[i % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
