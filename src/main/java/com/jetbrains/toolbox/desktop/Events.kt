/*
 * Connects desktop application events to caller-supplied callbacks through the AWT Desktop API:
 * reopening, rising to the foreground on macOS, and the About menu. Each function silently does
 * nothing when the platform lacks support.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.app.os.Os
import java.awt.Desktop
import java.awt.desktop.AppForegroundEvent
import java.awt.desktop.AppForegroundListener
import java.awt.desktop.AppReopenedListener

fun setupOpenWindowEventListener(block: () -> Unit) {
    if (Desktop.isDesktopSupported()) {
        val listener = AppReopenedListener {
            block()
        }
        Desktop.getDesktop().addAppEventListener(listener)
    }
}

fun setupAppForegroundListener(block: () -> Unit) {
    // On other systems the block is never registered, so it never runs.
    if (!Os.isMac) return
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_EVENT_FOREGROUND)) {
        val listener: AppForegroundListener = object : AppForegroundListener {
            override fun appRaisedToForeground(e: AppForegroundEvent) {
                block()
            }

            override fun appMovedToBackground(e: AppForegroundEvent) {
                // Only the move to the foreground is of interest.
            }
        }
        // Listeners accumulate, so calling this twice makes the block run twice per foreground
        // event.
        Desktop.getDesktop().addAppEventListener(listener)
    }
}

fun setupAboutHandler(block: () -> Unit) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_ABOUT)) {
        // Setting a handler replaces any earlier one, so only the latest block runs.
        Desktop.getDesktop().setAboutHandler {
            block()
        }
    }
}
