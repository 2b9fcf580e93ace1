/*
 * Turns a menu-item activation into ServiceStartCoroutine over the event bus, blocking the
 * callback thread through runBlocking until it finishes.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.EventBus
import kotlinx.coroutines.runBlocking
import org.freedesktop.StatusNotifierItemMenuItemListener

internal class MenuItemActivateListener(internal val eventBus: EventBus) : StatusNotifierItemMenuItemListener {
    override fun onActivated() {
        runBlocking(block = ServiceStartCoroutine(this))
    }
}
