/*
 * Applies native decorations to a window: undecorated windows get rounded corners, while other
 * windows get a custom title bar when the platform supports one and it is given.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowScope

import com.jetbrains.toolbox.desktop.window.isCustomDecorationsSupported
import com.jetbrains.toolbox.desktop.window.setCustomDecorations
import com.jetbrains.toolbox.desktop.window.setRoundedCorners

fun ApplyWindowDecorations(
  windowInfo: WindowInfo,
  windowScope: WindowScope,
  decorationsApplied: MutableState<Boolean>,
  isMinimized: Boolean
) {
  // Apply decorations only once, and only while the window is not minimized.
  if (!isMinimized && !decorationsApplied.value) {
    // The flag is set before the native calls, so it stays set even if one of them throws.
    decorationsApplied.value = true

    if (windowInfo.undecorated) {
      setRoundedCorners(windowScope.window)
    } else if (isCustomDecorationsSupported()) {
      // A null customTitleBar leaves the window with its default decorations.
      windowInfo.customTitleBar?.let { customTitleBar ->
        setCustomDecorations(windowScope.window, customTitleBar)
      }
    }
  }
}
