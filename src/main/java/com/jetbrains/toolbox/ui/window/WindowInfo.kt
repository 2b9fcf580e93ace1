/*
 * Immutable settings for one window (type, anchor, minimum size, title, flags, optional title bar
 * and exception handler), from which dock-icon visibility is derived.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowExceptionHandler
import com.jetbrains.WindowDecorations

data class WindowInfo(
  val type: WindowType,
  val growPolicy: WindowGrowPolicy?,
  val anchor: Alignment,
  val minSize: DpSize,
  val title: String,
  val undecorated: Boolean,
  val resizable: Boolean,
  val alwaysOnTop: Boolean,
  val closeOnFocusLost: Boolean,
  val customTitleBar: WindowDecorations.CustomTitleBar?,
  val exceptionHandler: WindowExceptionHandler?,
) {
  /**
   * A dock icon appears only for a decorated window of type WINDOW; an undecorated window never
   * gets one, whatever its type.
   */
  val showDockIcon = if (undecorated) false else (type == WindowType.WINDOW)
}
