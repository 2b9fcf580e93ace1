/*
 * Attaches a listener that logs when this descriptor's AWT window opens and closes.
 */
package com.jetbrains.toolbox.ui.window

import org.jetbrains.crystal.WindowDescriptor

internal fun WindowDescriptor.addLoggingWindowListener(win: WindowInfo, startTime: Long) {
    window.addWindowListener(WindowLogListener(win, startTime))
}
