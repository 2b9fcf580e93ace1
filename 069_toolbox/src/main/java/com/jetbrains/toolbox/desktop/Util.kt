/*
 * Helpers for placing windows and for desktop integration through AWT and Swing. The internal
 * getDisplaySize(Point) is the shared base: it finds the screen under a point and that screen's
 * insets. The usable-area rectangle, the public rectangle variant and the tray show point are all
 * built from its result. Failures fall back to a null rectangle, a zero point or a skipped action,
 * and callers must handle those.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.desktop.Rect
import com.jetbrains.toolbox.desktop.Size

import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.MouseInfo
import java.awt.Taskbar
import java.awt.Toolkit
import java.awt.image.BufferedImage

import javax.swing.SwingUtilities

import org.tinylog.kotlin.Logger

/**
 * Returns the usable area of the screen under the point, or null when the display lookup failed.
 * For example, bounds (0,0,1920,1080) with a 40 px bottom inset give origin (0,0) and size
 * 1920x1040.
 */
internal fun calcScreenRectForPoint(point: Point): Rect? {
    // usable screen area: the screen bounds reduced by the screen insets (taskbar, dock, ...)
    val (displaySizeRect, insets)
            = getDisplaySize(point)
    val rect = displaySizeRect?.let {
        Rect(
            Point(it.x + insets.left, it.y + insets.top),
            Size(it.width - insets.left - insets.right, it.height - insets.top - insets.bottom))
    }

    return rect
}

/**
 * Picks the screen whose bounds contain the point, falling back to the first screen, and returns
 * its bounds and insets. Any throwable yields a null rectangle with zero insets. This includes
 * first() on an empty device list and a headless environment.
 */
internal fun getDisplaySize(location: Point): DisplaySize {
    return try {
        val allScreens = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .screenDevices
            .map { it.defaultConfiguration }
        Logger.info("Available screens ${allScreens.joinToString { it.bounds.toString() }}")
        val screenBounds = allScreens
                .find { it.bounds.contains(location.x, location.y) }
            ?: allScreens.first()

        val displaySize = screenBounds.bounds
        val screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(screenBounds)
            ?: Insets(0, 0, 0, 0)

        Logger.info("Display size $displaySize with insets $screenInsets for $location")

        DisplaySize(displaySize, screenInsets)
    } catch (t: Throwable) {
        Logger.warn(t, "Cannot get display size")
        DisplaySize(null, Insets(0, 0, 0, 0))
    }
}

/**
 * Public variant that returns null, rather than a rectangle, when the lookup fails.
 */
fun getDisplaySize(location: Point, includeInsets: Boolean): Rect? {
    val (displaySizeRect, insets) = getDisplaySize(location)
    val rect = displaySizeRect ?: return null

    // insets are subtracted only when they are not to be included in the rect
    val screenInsets = insets.takeIf { !includeInsets } ?: Insets(0, 0, 0, 0)
    return Rect(
        rect.x + screenInsets.left,
        rect.y + screenInsets.top,
        rect.maxX.toInt() - screenInsets.right,
        rect.maxY.toInt() - screenInsets.bottom)
}

/**
 * Chooses the tray popup corner from the edge of the screen under the mouse that has insets. Top
 * insets win first, then bottom or right, then left; a 48 px left inset alone gives BOTTOM_LEFT.
 * Returns Point.zero when no rectangle or no screen point is found.
 */
@Suppress("IfThenToElvis")
internal fun getShowPointByInsets(): Point {
    val mouseLocation = getMouseLocation() ?: Point.zero
    val (displaySizeRect, insets) = getDisplaySize(mouseLocation)
    if (displaySizeRect != null) {
        val showPoint = when {
            insets.top > 0 -> WindowsShowPoint.TOP_RIGHT
            insets.bottom > 0 || insets.right > 0 -> WindowsShowPoint.BOTTOM_RIGHT
            insets.left > 0 -> WindowsShowPoint.BOTTOM_LEFT
            else -> WindowsShowPoint.BOTTOM_RIGHT
        }

        Logger.debug { "Tray icon show point: $showPoint" }
        val screenPoint = showPoint.getOnScreen(displaySizeRect, insets)

        if (screenPoint != null) {
            return screenPoint
        }
    }

    return Point.zero
}

internal fun getMouseLocation(): Point? {
    return try {
        MouseInfo.getPointerInfo()?.location?.let { point -> Point(point.x, point.y) }
    } catch (e: Throwable) {
        // MouseInfo can throw HeadlessException
        null
    }
}

/**
 * On the event dispatch thread the action runs at once and finishes before this call returns; on
 * any other thread it is queued. In a headless environment the action is dropped with a warning.
 */
internal fun invokeLaterIfNeeded(action: () -> Unit) {
    if (isHeadless()) {
        Logger.warn("Skipping action due to headless environment")
        return
    }

    if (SwingUtilities.isEventDispatchThread()) {
        action()
    } else {
        SwingUtilities.invokeLater(action)
    }
}

/**
 * Returns whether the current environment lacks a display, keyboard and mouse.
 * @return `true` if the environment is headless, `false` otherwise
 */
internal fun isHeadless(): Boolean = GraphicsEnvironment.isHeadless()

/**
 * Changes the taskbar or dock icon only where the platform supports taskbar icon images and
 * otherwise does nothing. Exceptions are logged, not thrown.
 */
internal fun setAppIcon(image: BufferedImage?) {
    try {
        if (!Taskbar.isTaskbarSupported()) {
            return
        }

        val taskbar = Taskbar.getTaskbar()
        if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
            taskbar.iconImage = image
        }
    } catch (e: Exception) {
        Logger.error(e)
    }
}
