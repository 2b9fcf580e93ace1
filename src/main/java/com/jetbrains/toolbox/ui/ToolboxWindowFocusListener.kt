package com.jetbrains.toolbox.ui

import java.awt.Window
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

/**
 * A window focus listener that can hide and show popup/tray windows
 *
 */
internal class ToolboxWindowFocusListener(
  private val windowMode: Boolean,
  private val onWindowFocusChanged: (Boolean) -> Unit,
  private val onWindowShown: (Window) -> Unit,
  private val onWindowHidden: (Window) -> Unit,
) : WindowFocusListener {

  /**
   * When false, losing focus in tray mode no longer hides the window. The focus-change callback
   * still fires.
   */
  var enabled = true

  /**
   * In both handlers the focus callback runs before the shown or hidden callback.
   */
  override fun windowGainedFocus(e: WindowEvent) {
    onWindowFocusChanged(true)
    if (windowMode) {
      /**
       * Only in window mode is the window reported as shown when it gains focus.
       */
      onWindowShown(e.window)
    }
  }

  override fun windowLostFocus(e: WindowEvent) {
    onWindowFocusChanged(false)
    if (!windowMode && enabled) {
      /**
       * If it's in tray mode and loses focus, hide the whole thing.
       * Otherwise, don't hide the window when it loses focus.
       */
      onWindowHidden(e.window)
    }
  }
}
