/*
 * Handles a tray menu item activation by calling ToolboxApi.quit(), blocking the callback thread
 * until that suspend call completes.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ToolboxApi
import kotlinx.coroutines.runBlocking
import org.freedesktop.StatusNotifierItemMenuItemListener

internal class TrayMenuItemClickListener(private val context: ToolboxApi) :
  StatusNotifierItemMenuItemListener {
  override fun onActivated() {
    runBlocking { context.quit() }
  }
}
