/*
 * Tray-icon listener that forwards the click point, which may be null, to the owner's window-focus
 * request and blocks until it completes.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.SignalHub
import kotlinx.coroutines.runBlocking
import org.freedesktop.Point
import org.freedesktop.StatusNotifierListener

private class ProcessHost(private val owner: SignalHub) : StatusNotifierListener {
  override fun onActivate(point: Point?) {
    runBlocking {
      owner.dispatchWindowFocusRequest(point)
    }
  }
}
