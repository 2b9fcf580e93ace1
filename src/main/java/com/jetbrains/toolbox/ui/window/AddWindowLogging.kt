/*
 * Attaches an AWT window listener that logs, at debug level, the window's opening with the time
 * since startTime, and its closing.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.window.WindowScope

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import org.tinylog.kotlin.Logger

fun addWindowLogging(
  windowScope: WindowScope,
  windowInfo: WindowInfo,
  startTime: Long
) {
  windowScope.window.addWindowListener(object : WindowAdapter() {
    override fun windowOpened(e: WindowEvent) {
      // startTime must be in epoch milliseconds to match System.currentTimeMillis.
      Logger.debug("Window ${windowInfo.title} has opened in ${System.currentTimeMillis() - startTime}ms")
    }

    override fun windowClosed(e: WindowEvent) {
      Logger.debug("Window ${windowInfo.title} has closed")
    }
  })
}
