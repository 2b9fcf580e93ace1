/*
 * Adapts AWT's WindowListener to optional callbacks for each event, so callers handle only the
 * window events they need. Each override passes the event's source window to the matching
 * callback, and a null callback makes that event do nothing.
 */
package com.jetbrains.toolbox.ui

import java.awt.Window
import java.awt.event.WindowEvent
import java.awt.event.WindowListener

/**
 * All seven parameters default to null, so callers use named arguments to choose which events to
 * handle.
 */
internal class ToolboxWindowListener(
  private val onWindowOpened: ((Window) -> Unit)? = null,
  private val onWindowClosing: ((Window) -> Unit)? = null,
  private val onWindowClosed: ((Window) -> Unit)? = null,
  private val onWindowIconified: ((Window) -> Unit)? = null,
  private val onWindowDeiconified: ((Window) -> Unit)? = null,
  private val onWindowActivated: ((Window) -> Unit)? = null,
  private val onWindowDeactivated: ((Window) -> Unit)? = null,
) : WindowListener {
  override fun windowOpened(e: WindowEvent) {
    onWindowOpened?.invoke(e.window)
  }

  override fun windowClosing(e: WindowEvent) {
    onWindowClosing?.invoke(e.window)
  }

  override fun windowClosed(e: WindowEvent) {
    onWindowClosed?.invoke(e.window)
  }

  override fun windowIconified(e: WindowEvent) {
    onWindowIconified?.invoke(e.window)
  }

  override fun windowDeiconified(e: WindowEvent) {
    onWindowDeiconified?.invoke(e.window)
  }

  override fun windowActivated(e: WindowEvent) {
    onWindowActivated?.invoke(e.window)
  }

  override fun windowDeactivated(e: WindowEvent) {
    onWindowDeactivated?.invoke(e.window)
  }
}
