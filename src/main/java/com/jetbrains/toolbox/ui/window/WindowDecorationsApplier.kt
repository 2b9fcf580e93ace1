/*
 * Applies native decorations to a window at most once. Undecorated windows get rounded corners,
 * and other windows get the custom title bar when the platform supports it.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowScope

import com.jetbrains.toolbox.desktop.window.isCustomDecorationsSupported
import com.jetbrains.toolbox.desktop.window.setCustomDecorations
import com.jetbrains.toolbox.desktop.window.setRoundedCorners

internal fun applyWindowDecorations(
  windowInfo: WindowInfo,
  windowScope: WindowScope,
  decorationsApplied: MutableState<Boolean>,
  isMinimized: Boolean,
) {
  // A minimized window is skipped and retried on a later call. Because the flag is set before any
  // work, decorations are never reapplied.
  if (isMinimized || decorationsApplied.value) return

  decorationsApplied.value = true

  if (windowInfo.undecorated) {
    setRoundedCorners(windowScope.window)
  } else if (isCustomDecorationsSupported()) {
    windowInfo.customTitleBar?.let { bar -> setCustomDecorations(windowScope.window, bar) }
  }
}
