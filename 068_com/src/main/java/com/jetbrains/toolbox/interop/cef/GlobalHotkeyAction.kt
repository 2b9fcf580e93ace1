/*
 * Responds to a global hotkey by logging a message and then showing the Toolbox window at the tray
 * icon's location, marked as coming from the hotkey. The log text is built once, when the
 * companion object is initialised, by a per-character transform.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.demo.ToolboxWindow

import org.tinylog.kotlin.Logger

import unnamed.TrayIcon

class GlobalHotkeyAction(private val trayIcon: TrayIcon, private val window: ToolboxWindow) : () -> Unit {
    override fun invoke() {
        Logger.info(logMessage)
        // The window is shown from inside the callback, using the point the tray icon supplies.
        trayIcon.withLocation { point: Point -> window.show(point, fromHotkey = true) }
    }

    companion object {
        private val logMessage = "".decodeChars(72)

        // Decodes an obfuscated string by XOR-ing each char with the key and a 7-step mask.
        private fun String.decodeChars(key: Int): String {
            val chars = toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6e).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 126
                    1 -> 57
                    2 -> 13
                    3 -> 113
                    4 -> 55
                    5 -> 55
                    else -> 110
                }
                // The mask repeats every seven characters, so index 7 uses the same mask as index
                // 0.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
