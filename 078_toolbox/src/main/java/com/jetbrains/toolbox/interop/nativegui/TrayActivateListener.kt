/*
 * Responds to tray-icon activation. It turns the activation Point into an IntPair and dispatches
 * it through the listener registry taken from the AppContext2 given at construction. The companion
 * decodes one private string with seed 97.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.AppContext2
import com.jetbrains.toolbox.IntPair
import org.freedesktop.Point
import org.freedesktop.StatusNotifierListener

internal class TrayActivateListener(private val context: AppContext2) : StatusNotifierListener {
  override fun onActivate(point: Point) {
    // The registry is fetched again on every activation rather than stored.
    val registry = context.getListenerRegistry()
    // The two values from the point are copied in order a(), then b().
    val coordinates = IntPair(point.a(), point.b())

    registry.dispatch(coordinates)
  }

  companion object {

    private val pointMessage = decodeString(97, decodeChars(""))

    // XORs every character with the seed and a key that repeats every seven positions
    private fun decodeString(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        chars[index] = (chars[index].code xor (seed xor when (index % 7) {
          0 -> 15
          1 -> 45
          2 -> 52
          3 -> 26
          4 -> 70
          5 -> 22
          else -> 24
        })).toChar()
      }
      return String(chars).intern()
    }

    private fun decodeChars(str: String): CharArray {
      val chars: CharArray = str.toCharArray()
      // A one-character input is XORed with 24, the index-6 key.
      if (chars.size < 2) chars[0] = (chars[0].code xor 24).toChar()
      return chars
    }


  }
}
