package com.jetbrains.toolbox.ui.tray

import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.desktop.Point
import com.jetbrains.toolbox.desktop.Rect
import com.jetbrains.toolbox.desktop.calcScreenRectForPoint
import com.jetbrains.toolbox.desktop.getScreenFrames
import com.jetbrains.toolbox.desktop.mouseLocation
import com.jetbrains.toolbox.ui.TRAY_WIDGET_HEIGHT
import com.jetbrains.toolbox.ui.TRAY_WIDGET_WIDTH
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

private val TRAY_WIDGET_OFFSET: Dp = 5.dp

fun calcTrayWidgetSize(
  location: Point = mouseLocation ?: Point.zero,
  scale: Float,
): DpSize {
  val screenFrames = getScreenFrames(location)
  val width = TRAY_WIDGET_WIDTH * scale
  val height = TRAY_WIDGET_HEIGHT * scale
  if (screenFrames != null) {
    val (fullScreenFrame, visibleScreenFrame) = screenFrames
    // Limit the height to 80% of the full screen and to the visible screen area
    return DpSize(width, height.coerceAtMost((fullScreenFrame.height * 0.8).toFloat().dp).coerceAtMost(visibleScreenFrame.height.toFloat().dp))
  }
  else return DpSize(width, height)
}


/**
 * Determine widget position based on tray icon location
 *
 * TODO macOS: Include trayWindow's height in offset calculation
 * On macOS the window is horizontally centered on the icon and placed below it by TRAY_WIDGET_OFFSET.
 * Without a known icon location the window is aligned to the top-right (bottom-right on Windows).
 */
@OptIn(ExperimentalComposeUiApi::class)
fun calcTrayWidgetPosition(trayLocation: Point, size: DpSize): WindowPosition {
  // Point.zero means the icon location is unknown, so the code falls back to aligning the window.
  val location = trayLocation.takeIf { it != Point.zero }?.let { DpOffset(it.x.dp, it.y.dp) }
  val screenRect = calcScreenRectForPoint(trayLocation)

  return when {
    OS.isMac() -> {
      location?.let {
        // Subtracting the negative offset moves the widget down. For example, an icon at (1000, 0)
        // with a 400dp-wide widget gives a top-left of (800, 5).
        val widgetTopLeft = it - DpOffset(size.width / 2, -TRAY_WIDGET_OFFSET)
        val rect = DpRect(widgetTopLeft, size)
          .fitToScreen(screenRect)
        rect?.let { r -> WindowPosition(r.left, r.top) }
      } ?: WindowPosition(Alignment.TopEnd)
    }
    else -> {
      val rect = location
          ?.let { DpRect(it, size) }
          ?.fitToScreen(screenRect)
      rect?.let { WindowPosition(it.left, it.top) } ?:
      WindowPosition(if (OS.isWindows()) Alignment.BottomEnd else Alignment.TopEnd)
    }
  }
}

/**
 * Fit DpRect into current screen
 *
 * @param screen by default the screen rect computed for the rect's top-left corner
 */
fun DpRect.fitToScreen(screen: Rect? = calcScreenRectForPoint(Point(left.value.toInt(), top.value.toInt()))): DpRect {
  // Without a screen rect, the rect is returned unchanged.
  if (screen == null) {
    return this
  }
  val newWidth = (right - left).coerceAtMost(screen.width.toFloat().dp)
  val newHeight = (bottom - top).coerceAtMost(screen.height.toFloat().dp)

  // Width and height are capped to the screen first so that each coerceIn range never inverts,
  // since coerceIn throws when its maximum is below its minimum. For example, a 2000dp-wide rect
  // on a 1920dp screen becomes 1920dp wide and is pinned to screen.left.
  val left = left.coerceIn(screen.left.toFloat().dp, screen.right.toFloat().dp - newWidth)
  val top = top.coerceIn(screen.top.toFloat().dp, screen.bottom.toFloat().dp - newHeight)
  val right = left + newWidth
  val bottom = top + newHeight
  return DpRect(left, top, right, bottom)
}

/**
 * Convert [WindowPosition] to [Point]; the Dp values are used as-is without any scaling
 */
fun WindowPosition.toPoint(): Point {
  // An unspecified position maps to Point.zero, which calcTrayWidgetPosition treats as an unknown
  // location.
  return if (!isSpecified)
    Point.zero
  else
    Point(x.value.toInt(), y.value.toInt())
}

fun Rect.toDpRect(): DpRect {
  // The integer coordinates are taken as dp with no scaling.
  return DpRect(left.dp, top.dp, right.dp, bottom.dp)
}
