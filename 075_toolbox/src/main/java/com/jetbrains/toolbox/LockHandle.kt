/*
 * Releases the updater's busy flag with an atomic compare-and-exchange, so only a release that
 * finds the flag set clears it. A second release, or one on an idle updater, leaves the flag false
 * and writes a debug log.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

/**
 * Clears the updater's busy flag on release and logs when the flag was not set.
 */
internal class LockHandle(private val updater: ToolboxUpdater) : ItemSource {

  override fun release() {
    // compareAndExchange returns the prior value, so false here means the flag was already clear.
    if (!updater.busy.compareAndExchange(true, false)) {
      W7.d(message)
    }
  }

  companion object {
    private val message: String = decodeString(67, decodeChars(""))

    private fun decodeChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x42).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 103
          1 -> 82
          2 -> 8
          3 -> 95
          4 -> 37
          5 -> 51
          else -> 66
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
