package com.jetbrains.toolbox.macos

import com.sun.jna.Callback

/** Called from native code on a click of the menu bar icon, with its position; forceShow asks to show rather than toggle. */
fun interface MacOsTrayIconCallback : Callback {
  fun callback(x: Double, y: Double, forceShow: Boolean)
}

/** Answers [MacosInteropLibrary.withMenubarIconLocation] with the icon's position. */
fun interface MacOsMenubarIconLocationCallback : Callback {
  fun callback(x: Double, y: Double)
}

/** Called from native code when a menu bar item is chosen. */
fun interface MacOsTrayIconMenuAction : Callback {
  fun callback()
}

/** Called from native code on a click outside the watched window. */
fun interface ClickOutsideCallback : Callback {
  fun callback()
}
