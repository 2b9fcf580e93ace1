/*
 * Tray listener that, on each activation, builds a ClickEvent from point.a() and point.b() and
 * notifies the handler's progressEvents listeners.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.ChannelHolder
import com.jetbrains.toolbox.ClickEvent
import org.freedesktop.Point
import org.freedesktop.StatusNotifierListener

internal class TrayActivateListener(private val handler: ChannelHolder) : StatusNotifierListener {
  override fun onActivate(point: Point) {
    handler.progressEvents.notifyListeners(ClickEvent(point.a(), point.b()))
  }
}
