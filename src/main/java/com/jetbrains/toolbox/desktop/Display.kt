/*
 * Finds the screen that contains a point and its usable area after insets such as a taskbar are
 * removed, then picks where a tray-anchored window should appear. Screen lookups are wrapped so
 * that a failure is logged and yields null, and callers then fall back to Point.zero.
 */
package com.jetbrains.toolbox.desktop

import org.tinylog.kotlin.Logger
import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.MouseInfo
import java.awt.Toolkit

fun calcScreenRectForPoint(point: Point): Rect? {
  return getScreenFrames(point)?.visibleScreenFrame
}

/**
 * Picks a corner from the edge that the insets shrink: screen 0,0,1920,1080 with visible top 40
 * gives TOP_RIGHT, a shrunken left edge gives BOTTOM_LEFT, and anything else gives BOTTOM_RIGHT.
 */
private fun ScreenFrames.getWindowsShowPoint(): WindowsShowPoint {
  return when {
    visibleScreenFrame.top > screenFrame.top -> WindowsShowPoint.TOP_RIGHT
    visibleScreenFrame.bottom < screenFrame.bottom && visibleScreenFrame.right < screenFrame.right -> WindowsShowPoint.BOTTOM_RIGHT
    visibleScreenFrame.left > screenFrame.left -> WindowsShowPoint.BOTTOM_LEFT
    else -> WindowsShowPoint.BOTTOM_RIGHT
  }
}

private fun getAllScreens(): List<GraphicsConfiguration> =
  GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration }

private fun getScreenContainingPoint(
  allScreens: List<GraphicsConfiguration>,
  point: Point,
): GraphicsConfiguration {
  val gc = allScreens.firstOrNull { it.bounds.contains(point.x, point.y) }
  // A point on no screen falls back to the first screen; with no screens, first() throws, and
  // getScreenFrames catches that and returns null.
  return gc ?: allScreens.first()
}

fun getScreenFrames(location: Point): ScreenFrames? = try {
  val allScreens = getAllScreens()
  Logger.info("Available screens " + allScreens.joinToString { it.bounds.toString() })

  val gc = getScreenContainingPoint(allScreens, location)
  val screenFrame = gc.bounds?.let { Rect(Point(it.x, it.y), Size(it.width, it.height)) }

  when (screenFrame) {
    null -> null
    else -> {
      val insets = Toolkit.getDefaultToolkit().getScreenInsets(gc) ?: Insets(0, 0, 0, 0)

      // A 1920x1080 screen at the origin with a 40-pixel bottom inset gives Rect(0, 0, 1920,
      // 1040).
      val visibleScreenFrame = Rect(
        screenFrame.left + insets.left,
        screenFrame.top + insets.top,
        screenFrame.right - insets.right,
        screenFrame.bottom - insets.bottom,
      )
      Logger.info("Display size $screenFrame with insets $insets for $location")
      ScreenFrames(screenFrame, visibleScreenFrame)
    }
  }
} catch (t: Throwable) {
  Logger.warn(t, "Cannot get display size")
  null
}

val showPointByInsets: Point get() {
  val mouseLocation = getMouseLocation() ?: Point.zero
  val showPoint = getScreenFrames(mouseLocation)?.let { screenFrames ->
    val true_windows_corner = screenFrames.getWindowsShowPoint()
    Logger.debug { "Tray icon show point: $true_windows_corner" }
    return@let true_windows_corner.getOnScreen(screenFrames)
  }
  return showPoint ?: Point.zero
}

/**
 * Any failure reading the pointer, or missing pointer info, yields null.
 */
fun getMouseLocation(): Point? = try {
  MouseInfo.getPointerInfo()?.location?.let { Point(it.x, it.y) }
} catch (t: Throwable) {
  null
}
