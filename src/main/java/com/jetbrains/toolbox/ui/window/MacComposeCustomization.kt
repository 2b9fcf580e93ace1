package com.jetbrains.toolbox.ui.window

import java.awt.AWTEvent
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.WindowEvent
import javax.swing.JFrame
import kotlinx.coroutines.awaitCancellation

/**
 * The macOS side of the Compose windows, run by [ComposeWindowsService.run] on a Mac: every frame
 * the application opens can be toggled to full screen (the older service set the same toggle on
 * its window).
 */
internal class MacComposeCustomization {
  /**
   * Runs until its coroutine is cancelled.
   */
  suspend fun runOnMac() {
    val listener = AWTEventListener { event ->
      if (event.id == WindowEvent.WINDOW_OPENED) {
        (event.source as? JFrame)?.rootPane?.putClientProperty("apple.awt.fullscreenable", true)
      }
    }
    Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.WINDOW_EVENT_MASK)
    try {
      awaitCancellation()
    } finally {
      Toolkit.getDefaultToolkit().removeAWTEventListener(listener)
    }
  }
}

internal val macComposeCustomization = MacComposeCustomization()
