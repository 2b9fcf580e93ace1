/*
 * Tray menu-item callback that asks the SelfApi owner to exit and blocks the calling thread until
 * the returned job completes.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.SelfApi
import kotlinx.coroutines.runBlocking
import org.freedesktop.StatusNotifierItemMenuItemListener

internal class SecondMenuItemActivatedListener(private val owner: SelfApi) : StatusNotifierItemMenuItemListener {
  override fun onActivated() {
    runBlocking { owner.exit().join() }
  }
}
