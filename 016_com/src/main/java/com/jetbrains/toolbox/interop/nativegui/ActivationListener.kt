/*
 * Turns activation callbacks from a StatusNotifierListener into application events: each
 * onActivate publishes the point's two coordinates as a Point2 on the event bus of the given
 * AppStateStore. The companion decodes one pointName string at class load.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.AppStateStore
import com.jetbrains.toolbox.Point2
import org.freedesktop.Point
import org.freedesktop.StatusNotifierListener

private class ActivationListener(private val host: AppStateStore) : StatusNotifierListener {
  override fun onActivate(point: Point) {
    // The bus is fetched anew on each activation rather than kept in a field.
    host.getEventBus().publish(Point2(point.a(), point.b()))
  }

  companion object {
    private val pointName = decodeString(68, decodeChars(""))

    // Flips the single character of a one-character literal.
    private fun decodeChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 3).toChar()
      }
      return chars
    }

    // Decodes a literal with a position-dependent XOR key.
    private fun decodeString(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val key = when (index % 7) {
          0 -> 21
          1 -> 112
          2 -> 39
          3 -> 120
          4 -> 56
          5 -> 39
          else -> 3
        }

        // The mask is seed xor key(i mod 7); with seed 68, index 0 uses 68 xor 21 = 81.
        chars[index] = (chars[index].code xor (seed xor key)).toChar()
      }

      return String(chars).intern()
    }
  }
}
