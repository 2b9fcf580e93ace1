/*
 * Handles a unit event by posting a tray text message and then refreshing the dispatcher's
 * configuration. The message is built from entries 1 and 2 of the companion's string table, with
 * an empty third argument. The table is built once when the companion loads, and every later call
 * reuses the same interned strings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.bridge.TrayService
import kotlin.jvm.internal.Lambda

internal class ClearNotifyHandler(private val dispatcher: CommandDispatcher) :
  Lambda<Unit>(1),
  Function1<Unit, Unit> {
  override fun invoke(p1: Unit) = dismissAndRefresh(p1)

  fun dismissAndRefresh(value: Unit) {
    // The message is sent before the refresh, so a refresh that throws does not hold back the
    // notification.
    dispatcher.getNotifications().sendMessage(
      TrayService.buildTextMessage(strings[1], strings[2], "")
    )
    CommandDispatcher.getConfiguration(dispatcher).refresh()
  }
  companion object {
    // Decodes the XOR-encoded string table; each entry after the first is prefixed by its length.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      val array = arrayOfNulls<String>(3)
      var last = 0
      val encoded = ""
      val length = encoded.length
      var stride = 2
      var index = -1
      while (true) {
        index++
        array[last++] = xorDecode(74, toCharBuffer(encoded.substring(index, index + stride)))
        index += stride
        if (index >= length) {
          break
        }
        // The character's code is the width of the next slice; a character with code 5 makes the
        // next entry five characters long.
        stride = encoded.get(index).toInt()
      }
      array as Array<String>
    }


    private fun toCharBuffer(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Only one-character entries get this extra XOR with 39, before the per-position mask is
        // applied.
        chars[0] = (chars[0].toInt() xor 39).toChar()
      }
      return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask is the key XORed with one of seven values picked by position modulo 7, so
        // positions 0 and 7 share a value.
        chars[i] = (chars[i].toInt() xor (key xor intArrayOf(11, 21, 39, 55, 4, 121, 39)[i % 7])).toChar()
      }
      // Interning returns the pooled instance, so equal decoded strings are one object.
      return String(chars).intern()
    }
  }
}
