/*
 * Forwards a descriptor's minimized flag to the window manager for the given window.
 */
package com.jetbrains.toolbox.ui.window

import org.jetbrains.crystal.WindowDescriptor

internal fun ComposeWindowsService.notifyWindowState(win: WindowInfo, descriptor: WindowDescriptor) {
    composeWindowManager.onWindowStateChange(win, descriptor.isMinimized)
}
