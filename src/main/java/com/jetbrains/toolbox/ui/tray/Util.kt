/*
 * Computes the size and screen position of the tray widget window. calcTrayWidgetSize keeps the
 * fixed width and caps the fixed height by the frames of the screen at a point.
 * calcTrayWidgetPosition anchors the window at the tray point, centring it under that point on
 * macOS, and clamps it into the screen through fitToScreen. When the tray point is Point.zero, it
 * falls back to a corner alignment instead.
 */
package com.jetbrains.toolbox.ui.tray

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.toolbox.desktop.Point
import com.jetbrains.toolbox.desktop.Rect
import com.jetbrains.toolbox.desktop.calcScreenRectForPoint
import com.jetbrains.toolbox.desktop.getMouseLocation
import com.jetbrains.toolbox.desktop.getScreenFrames
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.ui.TRAY_WIDGET_HEIGHT
import com.jetbrains.toolbox.ui.TRAY_WIDGET_WIDTH
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

private val TRAY_WIDGET_OFFSET = 5.dp

internal fun calcTrayWidgetSize(location: Point = getMouseLocation() ?: Point.zero): DpSize {
  val visibleFullFrames = getScreenFrames(location)

  val width = TRAY_WIDGET_WIDTH
  val height = TRAY_WIDGET_HEIGHT
  // With full frame height 1000, visible height 950 and a fixed height of 900, the result is
  // min(900, 800, 950) = 800. When no frames are found, the fixed height is used unchanged.
  val widgetHeight = if (visibleFullFrames != null) {
    val (fullFrame, visibleFrame) = visibleFullFrames
    val maxHeight = (fullFrame.height * 0.8).dp
    height.coerceAtMost(maxHeight).coerceAtMost(visibleFrame.height.dp)
  }
  else {
    height
  }
  return DpSize(width, widgetHeight)
}

internal fun calcTrayWidgetPosition(trayLocation: Point, size: DpSize): WindowPosition {
  // Point.zero means the tray location is unknown, so the widget falls back to a corner alignment.
  val trayPoint = if (trayLocation != Point.zero) DpOffset(trayLocation.x.dp, trayLocation.y.dp) else null
  // This rect may be null, and fitToScreen then returns the rect unchanged.
  val screenRect = calcScreenRectForPoint(trayLocation)

  val pos = if (Os.isMac) {
    if (trayPoint != null) {
      // centre the widget horizontally under the tray icon
      val widgetX = trayPoint.x - size.width / 2
      val widgetY = trayPoint.y + TRAY_WIDGET_OFFSET

      val rect = DpRect(DpOffset(widgetX, widgetY), size).fitToScreen(screenRect)

      rect.left to rect.top
    }
    else {
      // Returning here skips the pos pair, so Compose places the window by alignment.
      return WindowPosition(Alignment.TopEnd)
    }
  }
  else {
    if (trayPoint != null) {
      // Outside macOS, the window's top-left corner starts at the tray point before being clamped.
      val rect = DpRect(trayPoint, size).fitToScreen(screenRect)
      rect.left to rect.top
    }
    else {
      // Windows uses the bottom-right corner, and every other non-macOS system uses the top-right.
      return WindowPosition(if (Os.isWindows) Alignment.BottomEnd else Alignment.TopEnd)
    }
  }

  return WindowPosition(pos.first, pos.second)
}

/**
 * The rect is first shrunk to the screen size, then its origin is clamped so it stays inside. With
 * a screen from 0 to 1440, width 400 and left 1300, x becomes 1040.
 */
internal fun DpRect.fitToScreen(screen: Rect?): DpRect {
  screen ?: return this
  val w = (right - left).coerceAtMost(screen.width.dp)
  val h = (bottom - top).coerceAtMost(screen.height.dp)

  val x = left.coerceIn(screen.left.dp, screen.right.dp - w)
  val y = top.coerceIn(screen.top.dp, screen.bottom.dp - h)
  return DpRect(x, y, x + w, y + h)
}
