/*
 * A no-argument callable that passes the tray icon's withLocation a ShowWindowAtLocation wrapping
 * the window.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.demo.ToolboxWindow
import unnamed.TrayIcon

class NativeApiAction(private val trayIcon: TrayIcon,
                      private val window: ToolboxWindow) : () -> Unit {
    override fun invoke() {
        trayIcon.withLocation(ShowWindowAtLocation(window))
    }
}
