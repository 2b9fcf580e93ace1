package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.demo.ToolboxWindow
import org.tinylog.kotlin.Logger
import unnamed.TrayIcon

internal class GlobalHotkeyHandler(
  private val trayIcon: TrayIcon,
  private val window: ToolboxWindow,
) {
  operator fun invoke() {
    Logger.info(logMessage)
    trayIcon
      .withLocation { location ->
        window.show(location = location, activate = true)
      }
  }
  companion object {
    private val logMessage: String = xorDecode(29, prepareChars(""))

    // Single-character texts get an extra XOR before the main decoding pass.
    private fun prepareChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x50).toChar()
      }
      return chars
    }

    // XORs each character with the key and a mask cycling over seven values.
    private fun xorDecode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 36
          1 -> 51
          2 -> 119
          3 -> 31
          4 -> 81
          5 -> 2
          else -> 80
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
