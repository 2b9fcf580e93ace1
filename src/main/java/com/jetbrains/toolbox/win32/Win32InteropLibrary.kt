package com.jetbrains.toolbox.win32

import com.jetbrains.app.os.Os
import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.win32.W32APIOptions

/** Called from native code when the tray icon's Quit is chosen. */
fun interface Win32TrayIconQuitCallback : Callback {
  fun callback()
}

/** Called from native code on a click of the tray icon, with its position; forceShow asks to show rather than toggle. */
fun interface Win32TrayIconCallback : Callback {
  fun callback(x: Int, y: Int, forceShow: Boolean)
}

/** Called from native code when a tray menu item is chosen. */
fun interface Win32TrayIconMenuAction : Callback {
  fun callback()
}

/**
 * The program's native Windows library (jetbrains-toolbox-interop): the notification-area icon and
 * its menu.
 */
interface Win32InteropLibrary : Library {
  fun showTrayIcon(quitCallback: Win32TrayIconQuitCallback, trayIconCallback: Win32TrayIconCallback): Pointer

  fun removeTrayIcon(icon: Pointer)

  fun addTrayMenuItem(icon: Pointer, text: WString, callback: Win32TrayIconMenuAction)

  companion object {
    // Loaded on first use; off Windows, require throws before any native load.
    val instance: Win32InteropLibrary by lazy {
      require(Os.isWindows) { "Not Windows" }
      Native.load("jetbrains-toolbox-interop", Win32InteropLibrary::class.java, W32APIOptions.UNICODE_OPTIONS)
    }
  }
}
