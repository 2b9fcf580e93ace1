/*
 * Applies JetBrains Runtime window styling: custom decorations count as supported only off Linux
 * and with runtime support, and corner rounding is skipped when the runtime lacks it.
 */
package com.jetbrains.toolbox.desktop.window

import com.jetbrains.JBR
import com.jetbrains.WindowDecorations
import com.jetbrains.toolbox.common.platform.OS
import java.awt.Dialog
import java.awt.Frame
import java.awt.Window

fun isCustomDecorationsSupported(): Boolean {
  return !OS.isLinux && JBR.isWindowDecorationsSupported()
}

fun setRoundedCorners(window: Window) {
  if (!JBR.isRoundedCornersManagerSupported()) return

  val radius = when {
    OS.isWindows -> "full"
    OS.isMac -> 10.0f
    else -> ""
  }

  JBR.getRoundedCornersManager().setRoundedCorners(window, radius)
}

fun setCustomDecorations(window: Window, titleBar: WindowDecorations.CustomTitleBar) {
  val decorations = JBR.getWindowDecorations()
  // Only a Dialog or a Frame receives the title bar; any other Window is left unchanged.
  when (window) {
    is Dialog -> decorations.setCustomTitleBar(window, titleBar)
    is Frame -> decorations.setCustomTitleBar(window, titleBar)
  }
}
