/*
 * Turns a menu-item activation into NativeGuiLoop over the item receiver, blocking the callback
 * thread through runBlocking until it finishes.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ItemReceiver
import kotlinx.coroutines.runBlocking
import org.freedesktop.StatusNotifierItemMenuItemListener

internal class ItemActivateListener(internal val itemReceiver: ItemReceiver) : StatusNotifierItemMenuItemListener {
    override fun onActivated() {
        runBlocking(block = NativeGuiLoop(this))
    }
}
