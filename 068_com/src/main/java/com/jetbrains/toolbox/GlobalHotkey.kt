/*
 * Wraps a native global hotkey handle tied to a tray icon, so that one user callback fires on a
 * chosen key combination. The constructor creates the native handle from the tray icon's pointer
 * and wraps the lambda once, so every registration passes the same callback object. setHotkey acts
 * only when the string changes. It may unregister existing hotkeys and then registers the new
 * value if it is not empty. Its log messages come from the companion's decoded string table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.desktop.hotkeys.GlobalHotkeyHelper.GlobalHotkeyInterop
import com.jetbrains.toolbox.desktop.hotkeys.GlobalHotkeyHelper.HotkeyCallback
import org.tinylog.kotlin.Logger
import unnamed.TrayIcon

class GlobalHotkey(trayIcon: TrayIcon, callback: () -> Unit) {
  /**
   * Created once at construction; every later unregister or register call goes through this same
   * handle.
   */
  private val nativePtr = GlobalHotkeyInterop.initGlobalHotkey(trayIcon.trayIconPtr)
  private val myCallback = HotkeyCallback { callback.invoke() }
  /**
   * Starts empty, so calling setHotkey with an empty string first does nothing.
   */
  private var myHotkey = ""

  fun setHotkey(hotkey: String) {
    // Repeating the current value makes no native calls at all.
    if (hotkey != myHotkey) {
      myHotkey = hotkey
      // On Windows with a non-empty value, nothing is unregistered first, and the new hotkey is
      // simply registered.
      if (!OS.isWindows() || myHotkey.isEmpty()) {
        Logger.info(strings[0])
        GlobalHotkeyInterop.unregisterGlobalHotkeys(nativePtr)
      }

      if (myHotkey.isNotEmpty()) {
        Logger.info(strings[1] + myHotkey)
        GlobalHotkeyInterop.registerGlobalHotkey(nativePtr, hotkey, myCallback)
      }
    }
  }

  companion object {

    private val strings = initStrings()

    // Decodes the string table, stored in two encoded parts with different keys
    private fun initStrings(): Array<String> {
      // Each entry is a length character followed by that many characters; the first entry's
      // length comes from c rather than from the string.
      val ss = Array(0x6) { "" }
      var i = 0
      var s = ""
      var length = s.length
      var c = 0x24.toChar()
      var i2 = -1
      var secondPart = false
      while (true) {
        i2++
        ss[i++] = decodeString(if (secondPart) 0x30 else 0x2e,
          toXorChars(s = s.substring(startIndex = i2, endIndex = i2 + (c.code))))
        i2 += (c.code)
        // When the position is past the end, the loop either finishes or switches to the second
        // part with its own key and first length.
        if (i2 < length) {
          c = s[i2]
          continue
        }
        if (secondPart) break
        secondPart = true
        s = ""
        length = s.length
        c = 0x5.toChar()
        i2 = -1
      }
      return ss
    }

    private fun toXorChars(s: String) = s.toCharArray().also { cs: CharArray ->
      if (cs.size < 2) {
        // Applies to strings of one character only, which get an extra XOR before the cyclic key.
        cs[0] = (0x5 xor cs[0].code).toChar()
      }
    }

    private fun decodeString(i1: Int, cs: CharArray) = String(cs.also {
      var i = i1
      for (i2 in 0 until it.size) {
        // The key cycles every 7 characters, and each value is further XORed with the part key i.
        val i3 = (i2) % 7
        it[i2] = ((when (i3) {
          0 -> 0x6e
          1 -> 0x5b
          2 -> 0x56
          3 -> 0x62
          4 -> 0x44
          5 -> 0x19
          else -> 0x05
        } xor i) xor it[i2].code).toChar()
      }
    }).intern()
  }
}
