/*
 * Writes debug logs when an AWT window opens or closes; the open log also gives the time taken to
 * open.
 */
package com.jetbrains.toolbox.ui.window

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import org.tinylog.kotlin.Logger

/**
 * startTime must be in System.currentTimeMillis units, since the open log subtracts it from the
 * current time.
 */
internal class WindowLogListener(private val win: WindowInfo, private val startTime: Long) : WindowAdapter() {
    override fun windowOpened(e: WindowEvent?) {
        Logger.debug("Window ${win.title} has opened in ${System.currentTimeMillis() - startTime}ms")
    }

    override fun windowClosed(e: WindowEvent?) {
        Logger.debug("Window ${win.title} has closed")
    }
}
