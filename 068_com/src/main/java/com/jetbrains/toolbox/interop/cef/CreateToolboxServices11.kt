/*
 * Waits half a second, then hands the tray icon a callback that shows the window at whatever Point
 * the tray icon passes it.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.demo.ToolboxWindow

import kotlinx.coroutines.delay

import unnamed.TrayIcon

internal class CreateToolboxServices11(
    private val trayIcon: TrayIcon,
    private val window: ToolboxWindow,
) {
    suspend operator fun invoke() {
        // Suspends for 500 milliseconds without blocking the thread before the tray icon is
        // queried.
        delay(500)
        trayIcon.withLocation (CreateToolboxServices11Lambda(window))
    }
}
