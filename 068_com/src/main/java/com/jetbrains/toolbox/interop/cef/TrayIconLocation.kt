/*
 * After a half-second delay, asks the tray icon for its location and shows the window at that
 * point.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.demo.ToolboxWindow
import kotlinx.coroutines.delay
import unnamed.TrayIcon

internal suspend fun updateTrayIconLocation(trayIcon: TrayIcon, window: ToolboxWindow) {
    delay(timeMillis = 500L)
    trayIcon.withLocation { point ->
        window.show(point = point)
    }
}
