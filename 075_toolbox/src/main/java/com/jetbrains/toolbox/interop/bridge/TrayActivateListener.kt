/*
 * Turns each tray-icon activation from the status-notifier interface into a ScreenPoint built from
 * the event's x and y, and posts it to the host's queue.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.AppContext2
import com.jetbrains.toolbox.ScreenPoint

import org.freedesktop.Point
import org.freedesktop.StatusNotifierListener

internal class TrayActivateListener(
    private val host: AppContext2
) : StatusNotifierListener {

    override fun onActivate(point: Point) {
        host.queue().post(ScreenPoint(point.x(), point.y()))
    }
}
