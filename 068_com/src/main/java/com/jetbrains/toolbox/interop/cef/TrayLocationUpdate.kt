/*
 * Waits half a second, then gives the tray icon a handler that shows the window at the point the
 * icon supplies.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.demo.ToolboxWindow
import kotlinx.coroutines.delay
import unnamed.TrayIcon

internal suspend fun updateTrayLocation(trayIcon: TrayIcon, window: ToolboxWindow) {
    delay(500)
    trayIcon.withLocation(TrayLocationHandler(window))
}
