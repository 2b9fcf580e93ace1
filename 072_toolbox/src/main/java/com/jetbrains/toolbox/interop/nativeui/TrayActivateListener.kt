/*
 * Forwards tray activation to the EventHub's activate listeners, converting the
 * StatusNotifierListener point into a Point2 with the same x and y.
 */
package com.jetbrains.toolbox.interop.nativeui

import com.jetbrains.toolbox.EventHub
import com.jetbrains.toolbox.Point2
import org.freedesktop.Point
import org.freedesktop.StatusNotifierListener

internal class TrayActivateListener(private val handler: EventHub) : StatusNotifierListener {
    override fun onActivate(point: Point) {
        handler.activateListeners().notifyListeners(Point2(point.x, point.y))
    }
}
