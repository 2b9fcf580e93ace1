/*
 * Implements the tray menu-item activation callback for a ComponentProvider owner; onActivated
 * blocks the calling thread until its coroutine body returns.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ComponentProvider
import kotlinx.coroutines.runBlocking
import org.freedesktop.StatusNotifierItemMenuItemListener

internal class MenuItemActivatedListener(private val owner: ComponentProvider) : StatusNotifierItemMenuItemListener {
  override fun onActivated() {
    runBlocking {
    }
  }
}
