/*
 * On tray activation, wraps the point's x and y in a Version2 and dispatches it through the
 * EventHub's stateChanges.
 */
package com.jetbrains.toolbox.interop.nativebridge

import com.jetbrains.toolbox.EventHub
import com.jetbrains.toolbox.Version2
import org.freedesktop.Point
import org.freedesktop.StatusNotifierListener

internal class TrayActivateListener(private val listener: EventHub) : StatusNotifierListener {
    override fun onActivate(point: Point) {
        listener.stateChanges.dispatch(
            Version2(
                point.x,
                point.y
            )
        )
    }
}
