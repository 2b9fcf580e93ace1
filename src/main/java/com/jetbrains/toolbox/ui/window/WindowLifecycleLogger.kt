/*
 * An AWT window listener that debug-logs a window's opening, with time elapsed since startTime,
 * and its closing.
 */
package com.jetbrains.toolbox.ui.window

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import org.tinylog.kotlin.Logger

/**
 * Logging window opening and closing
 */
class WindowLifecycleLogger(
  private val windowInfo: WindowInfo,
  private val startTime: Long,
) : WindowAdapter() {

  override fun windowOpened(e: WindowEvent?) {
    // The elapsed milliseconds are only meaningful if startTime was taken from
    // System.currentTimeMillis.
    Logger.debug("Window ${windowInfo.title} has opened in ${System.currentTimeMillis() - startTime}ms")
  }

  override fun windowClosed(e: WindowEvent?) {
    Logger.debug("Window ${windowInfo.title} has closed")
  }
}
