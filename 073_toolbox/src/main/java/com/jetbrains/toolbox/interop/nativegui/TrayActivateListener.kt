/*
 * Turns a tray activation point into fractions of the screen size, measured from the desktop's
 * top-left corner, and blocks until TrayController records them.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.TrayController
import kotlinx.coroutines.runBlocking
import org.freedesktop.Point
import org.freedesktop.StatusNotifierListener

internal class TrayActivateListener(private val owner: TrayController) :
  StatusNotifierListener {
  override fun onActivate(point: Point) {
    runBlocking {
      val normalizedX = (point.x.toDouble() - owner.desktopTopLeft.x)
      val normalizedY = (point.y.toDouble() - owner.desktopTopLeft.y)
      // For example, x 960 with origin x 0 on a 1920-wide screen gives 0.5.
      owner.updateTrayPosition(normalizedX / owner.screenSize.width.toDouble(), normalizedY / owner.screenSize.height.toDouble())
    }
  }
}
