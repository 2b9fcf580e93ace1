package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.ui.navigation.Screen

/**
 * Callback for showing the tray widget popup from the system tray at a specific
 * location with an optional start screen.
 */
internal class TrayWidgetTrayIconShow(private val trayWidget: TrayWidget) :
    (Point, Screen?) -> Unit {
    /**
     * A null startScreen is passed to showTrayWidget unchanged; this class does not choose a
     * default.
     */
    override fun invoke(trayLocation: Point, startScreen: Screen?) =
        trayWidget.showTrayWidget(trayLocation, startScreen)
}
