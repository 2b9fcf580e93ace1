/*
 * Tray menu action that makes the EventHub emit its current state when activated.
 */
package com.jetbrains.toolbox.interop.nativebridge

import com.jetbrains.toolbox.EventHub
import org.freedesktop.StatusNotifierItemMenuItemListener

internal class ShowMenuItemListener(private val listener: EventHub) : StatusNotifierItemMenuItemListener {
    override fun onActivated() {
        listener.emitState()
    }
}
