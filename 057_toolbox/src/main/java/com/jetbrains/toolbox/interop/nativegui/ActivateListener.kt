/*
 * Handles a tray-icon click by reporting a fixed 334 by 300 window rectangle whose right edge sits
 * at the clicked x. It blocks until the size listener's job finishes.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ComponentProvider
import kotlinx.coroutines.runBlocking
import org.freedesktop.Point
import org.freedesktop.StatusNotifierListener

internal class ActivateListener(private val owner: ComponentProvider) : StatusNotifierListener {
  override fun onActivate(point: Point?) {
    runBlocking {
      // the tray window opens to the left of the clicked point
      val xPos = point!!.x.toInt() - 334
      val yPos = point.y.toInt()

      // A click at (1000, 20) gives left 666, right 1000, top 20 and bottom 320.
      ToolboxGui.windowSizeListener.value.onInitialWindowSize(UIRectangle(
        left = xPos,
        top = yPos,
        width = 334,
        height = 300,
        right = xPos + 334,
        bottom = yPos + 300
                                                                )).join()
    }
  }
}
