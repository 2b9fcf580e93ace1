/*
 * Menu item listener that calls observeProgress on the shared ChannelHolder when the item is
 * activated.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.ChannelHolder
import org.freedesktop.StatusNotifierItemMenuItemListener

internal class MenuItemActivateListener(private val handler: ChannelHolder) : StatusNotifierItemMenuItemListener {
  override fun onActivated() {
    handler.observeProgress()
  }
}
