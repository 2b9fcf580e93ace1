/*
 * Forwards the dark-theme flag to the native header bridge and does nothing when the bridge is
 * null.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.desktop.window.NativeWindowHeaderBridge

fun setHeaderDarkTheme(
  headerBridge: NativeWindowHeaderBridge?,
  isDarkTheme: Boolean
) {
  headerBridge?.setDarkTheme(isDarkTheme)
}
