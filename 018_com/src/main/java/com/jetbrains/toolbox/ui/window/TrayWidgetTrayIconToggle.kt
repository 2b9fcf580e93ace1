package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.Point

/**
 * Callback for toggling the tray widget popup visibility from the system tray.
 * Delegates to [TrayWidget.toggle] with the tray icon position.
 */
internal class TrayWidgetTrayIconToggle(private val trayWidget: TrayWidget) :
    (Point) -> Unit {
    /**
     * As a (Point) -> Unit, this can be handed to the tray as a plain click callback.
     */
    override fun invoke(trayLocation: Point) = trayWidget.toggle(trayLocation)
}
