/*
 * Menu-item listener that requests window focus with no point, blocking the activating thread
 * until the dispatch finishes.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.SignalHub
import kotlinx.coroutines.runBlocking
import org.freedesktop.StatusNotifierItemMenuItemListener

private class ServiceHost(private val owner: SignalHub) : StatusNotifierItemMenuItemListener {
  override fun onActivated() {
    runBlocking {
      owner.dispatchWindowFocusRequest(null)
    }
  }
}
