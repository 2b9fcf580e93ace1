/*
 * Waits 500 ms, then shows the window at the location the tray icon passes to its callback.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.demo.ToolboxWindow
import unnamed.TrayIcon

suspend fun toolboxServices7(trayIcon: TrayIcon, window: ToolboxWindow) {
    kotlinx.coroutines.delay(500)
    trayIcon.withLocation { location ->
        window.show(location)
    }
}
