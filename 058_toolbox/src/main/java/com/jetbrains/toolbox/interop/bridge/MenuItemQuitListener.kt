/*
 * Menu item listener that calls openSettings on the CommandDispatcher each time the item is
 * activated.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.CommandDispatcher
import org.freedesktop.StatusNotifierItemMenuItemListener

internal class MenuItemQuitListener(private val handler: CommandDispatcher) : StatusNotifierItemMenuItemListener {
  override fun onActivated() {
    handler.openSettings()
  }
}
