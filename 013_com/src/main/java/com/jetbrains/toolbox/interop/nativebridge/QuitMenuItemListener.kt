/*
 * Tray menu action that asks the ActionHandler to close when the item is activated.
 */
package com.jetbrains.toolbox.interop.nativebridge

import com.jetbrains.toolbox.ActionHandler
import org.freedesktop.StatusNotifierItemMenuItemListener

internal class QuitMenuItemListener(private val context: ActionHandler) : StatusNotifierItemMenuItemListener {
    override fun onActivated() {
        context.requestClose()
    }
}
