/*
 * Handles a tray menu item activation by calling TrayController.onTrayItemClicked, blocking the
 * callback thread until the call completes.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.TrayController
import kotlinx.coroutines.runBlocking
import org.freedesktop.StatusNotifierItemMenuItemListener

internal class TrayMenuItemListener(private val owner: TrayController) :
  StatusNotifierItemMenuItemListener {
  override fun onActivated() {
    runBlocking { owner.onTrayItemClicked() }
  }
}
