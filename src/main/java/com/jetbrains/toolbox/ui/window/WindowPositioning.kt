package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.height
import androidx.compose.ui.unit.width
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.desktop.Point
import com.jetbrains.toolbox.desktop.Rect
import com.jetbrains.toolbox.desktop.calcScreenRectForPoint
import com.jetbrains.toolbox.desktop.ScreenFrames
import com.jetbrains.toolbox.desktop.getScreenFrames
import com.jetbrains.toolbox.ui.tray.fitToScreen

import org.tinylog.kotlin.Logger

/**
 * The main window's state together with the visible frame of the screen at the
 * window's position, or null if either is unavailable.
 */
fun getMainWindowScreenFrame(): Pair<WindowStateEntity, Rect>? {
    val windowState = WindowStateEntity.getOrNull(KnownWindowIds.mainWindow)
        ?: return null

    val windowPosition = windowState.position
    // Non-absolute positions have no coordinates, so the screen lookup falls back to the origin
    // point.
    val windowPoint = when (windowPosition) {
        is WindowPosition.Absolute -> Point(windowPosition.x.value.toInt(), windowPosition.y.value.toInt())
        else -> Point.zero
    }

    val screenFrames: ScreenFrames = getScreenFrames(windowPoint) ?: return null
    // With no screen frames or no visible frame, callers return without moving the window.
    val usableDesktopFrame = screenFrames.visibleScreenFrame ?: return null

    return windowState to usableDesktopFrame
}

context(_: ChangeScope)
fun centerMainWindowOnScreen() {
    val (windowState, usableDesktopFrame) = getMainWindowScreenFrame() ?: return
    val windowSize = windowState.size

    // Integer division centres the window in the visible frame: left 0, width 1920 and window
    // width 1000 give x = 460. A window wider than the frame gets an x left of the frame.
    val centerX = usableDesktopFrame.left + (usableDesktopFrame.width - windowSize.width.value.toInt()) / 2
    val centerY = usableDesktopFrame.top + (usableDesktopFrame.height - windowSize.height.value.toInt()) / 2

    windowState.setPosition(WindowPosition.Absolute(centerX.toFloat().dp, centerY.toFloat().dp))
    windowState.setPlacement(WindowPlacement.Floating)
}

context(_: ChangeScope)
fun moveMainWindowToRegion(regionCalculator: (Rect) -> WindowRegion) {
    val (windowState, usableDesktopFrame) = getMainWindowScreenFrame() ?: return
    // The calculator gets the visible frame, and its region is applied as-is, with no clamping or
    // minimum size.
    val windowRegion = regionCalculator(usableDesktopFrame)

    windowState.setPosition(WindowPosition.Absolute(windowRegion.x.toFloat().dp, windowRegion.y.toFloat().dp))
    windowState.setSize(DpSize(windowRegion.width.toFloat().dp, windowRegion.height.toFloat().dp))
    windowState.setPlacement(WindowPlacement.Floating)
}

/**
 * Places the main window at the requested region, clamped to that region's
 * screen (which may differ from where the window currently sits).
 *
 * The size is lifted to at least the full app window minimum.
 */
context(_: ChangeScope)
fun placeMainWindowAt(
    region: WindowRegion,
    screenRectForPoint: (Point) -> Rect? = ::calcScreenRectForPoint,
) {
    // This check runs before the minimum-size coercion, which would otherwise turn zero or
    // negative sizes into the minimum.
    if (region.width <= 0 || region.height <= 0) {
        Logger.warn { "Ignoring the main window placement request with a non-positive size: $region" }
        return
    }

    val left = region.x.toFloat().dp
    val top = region.y.toFloat().dp
    // The screen is chosen by the region's top-left corner, not by the window's current position.
    val screen = screenRectForPoint(Point(region.x, region.y))
    val width = region.width.toFloat().dp.coerceAtLeast(APP_FULL_WINDOW_MIN_WIDTH)
    val height = region.height.toFloat().dp.coerceAtLeast(APP_FULL_WINDOW_MIN_HEIGHT)
    val bounds = DpRect(left, top, left + width, top + height).fitToScreen(screen)

    // The window state is created if missing; it is made floating before the
    // new size and position are applied.
    val windowState = WindowStateEntity.getOrCreate(KnownWindowIds.mainWindow)
    windowState.setPlacement(WindowPlacement.Floating)
    windowState.setSize(DpSize(bounds.width, bounds.height))
    windowState.setPosition(WindowPosition.Absolute(bounds.left, bounds.top))

    Logger.info {
        "Main window placed at $bounds (requested $region, screen $screen)"
    }
}
