package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.ui.tray.calcTrayWidgetPosition
import org.jetbrains.crystal.WindowDescriptor

/**
 * Moves the descriptor to the tray widget position computed from the tray location and the
 * descriptor size.
 */
internal class TrayWidgetPositionUpdate(private val descriptor: WindowDescriptor,
    private val trayLocation: Point) : suspend () -> Unit {

    override suspend fun invoke() {
        descriptor.position = calcTrayWidgetPosition(trayLocation, descriptor.size)
    }
}
