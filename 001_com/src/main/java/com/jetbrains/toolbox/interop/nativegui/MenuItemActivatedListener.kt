/*
 * Tray menu-item listener that, when activated, blocks its calling thread until the owner's
 * graceful shutdown request completes.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.SelfApi
import kotlinx.coroutines.runBlocking
import org.freedesktop.StatusNotifierItemMenuItemListener

private class MenuItemActivatedListener(private val owner: SelfApi) : StatusNotifierItemMenuItemListener {
  override fun onActivated() {
    runBlocking {
      owner.gracefulShutdownRequest()
    }
  }
}
