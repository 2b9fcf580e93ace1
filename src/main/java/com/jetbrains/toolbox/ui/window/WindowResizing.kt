/*
 * Moves window geometry between Compose state and a WindowRect of position and size, and keeps
 * that rectangle on a screen. The updateRect pair pushes a WindowRect into WindowState or
 * DialogState and replaces an absolute position with NaN coordinates by the platform default.
 * updateSize shifts the top-left corner so the edge or corner chosen by an Alignment stays fixed
 * while the size changes, then rounds the result and clamps it to the screen holding the current
 * position. fitToScreen only clamps. Both are gated by the isActuallySpecified checks, because an
 * Absolute position or a DpSize can still carry NaN values.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

import com.jetbrains.toolbox.desktop.calcScreenRectForPoint
import com.jetbrains.toolbox.desktop.Point
import com.jetbrains.toolbox.ui.tray.fitToScreen

import org.tinylog.kotlin.Logger
import kotlin.math.roundToInt

/**
 * Updates [WindowState] properties with values from [newrect].
 *
 * An absolute position with unspecified coordinates is replaced by [WindowPosition.PlatformDefault].
 */
fun WindowState.updateRect(newrect: WindowRect) {
    val effectivePosition = when (val p = newrect.position) {
        is WindowPosition.Absolute -> {
            if (!p.x.value.isNaN() && !p.y.value.isNaN()) {
                newrect.position
            } else {
                Logger.info { "Absolute position cannot contain unspecified coordinates. WindowPosition.PlatformDefault is used" }
                WindowPosition.PlatformDefault
            }
        }
        else -> newrect.position
    }
    if (position != newrect.position) position = effectivePosition
    // Each property is written only when it differs, so an equal value leaves the state untouched.
    if (size != newrect.size) size = newrect.size
}

/**
 * Updates [DialogState] properties with values from [newrect].
 *
 * An absolute position with unspecified coordinates is replaced by [WindowPosition.PlatformDefault].
 */
fun DialogState.updateRect(newrect: WindowRect) {
    val effectivePosition = when (val p = newrect.position) {
        is WindowPosition.Absolute -> {
            if (!p.x.value.isNaN() && !p.y.value.isNaN()) {
                newrect.position
            } else {
                Logger.info { "Absolute position cannot contain unspecified coordinates. WindowPosition.PlatformDefault is used" }
                WindowPosition.PlatformDefault
            }
        }

        else -> newrect.position
    }
    if (position != effectivePosition) position = effectivePosition
    if (size != newrect.size) size = newrect.size
}


/**
 * Update position and size to match [newSize]. Edges of a rectangle specified by [WindowRect] are matched against
 * the anchor point defined by [anchor].
 */
fun WindowRect.updateSize(newSize: DpSize, anchor: Alignment): WindowRect {
    if (position.isActuallySpecified && size.isActuallySpecified && newSize.isActuallySpecified) {
        // This is the offset of the new size aligned inside the old one. With BottomEnd, an old
        // width of 400 and a new width of 500, x is -100, so the right edge stays where it was;
        // with Center, x is -50.
        val offset = anchor.align(newSize, size)
        // The screen is looked up from the old top-left corner, with dp values truncated toward
        // zero, for example 120.7 becomes 120.
        val currentScreenRect = calcScreenRectForPoint(
            point = Point(
                position.x.value.toInt(),
                position.y.value.toInt()
            )
        )

        val topLeft = DpOffset(position.x + offset.x, position.y + offset.y)
        val currentWindowRect = DpRect(topLeft, newSize)

        val newWindowRect = currentWindowRect.round()

        val newBounds = newWindowRect.fitToScreen(currentScreenRect)
        // Only the position comes from the clamped bounds; the returned size is newSize as given.
        return WindowRect(WindowPosition.Absolute(newBounds.left, newBounds.top), newSize)
    } else {
        Logger.warn { "Position, size or newSize are not actually specified. Size is updated, but alignment is skipped" }
        // The old position is kept, so the window grows or shrinks from its top-left corner.
        return WindowRect(position, newSize)
    }
}

fun WindowRect.fitToScreen(): WindowRect {
    if (position.isActuallySpecified && size.isActuallySpecified) {
        val screenRect = calcScreenRectForPoint(
            point = Point(
                position.x.value.toInt(),
                position.y.value.toInt(),
            )
        ) ?: run {
            Logger.warn { "Screen rect is null for position $position. Adujustment is skipped" }
            return this
        }
        val fitted = DpRect(origin = DpOffset(position.x, position.y), size = size).fitToScreen(screenRect)

        val fittedPosition = WindowPosition.Absolute(fitted.left, fitted.top)
        // The size is rebuilt from the clamped edges, so it can shrink when the window is larger
        // than the screen.
        val fittedSize = DpSize(fitted.right - fitted.left, fitted.bottom - fitted.top)
        return WindowRect(fittedPosition, fittedSize)
    } else {
        Logger.warn { "Window position and size should be fully specified to be adjusted to the screen. Adujustment is skipped" }
        return this
    }
}

/**
 * Divides pixels by density; at density 2, 200 px becomes 100 dp.
 */
fun Density.toDpSize(size: IntSize): DpSize {
    return DpSize(
        width = size.width.toDp(),
        height = size.height.toDp()
    )
}

/**
 * An Absolute position counts as specified even when it holds Dp.Unspecified, so the NaN checks
 * are needed as well.
 */
val WindowPosition.isActuallySpecified: Boolean
    get() = isSpecified && !x.value.isNaN() && !y.value.isNaN()

val DpSize.isActuallySpecified: Boolean
    get() = this != DpSize.Unspecified && !width.value.isNaN() && !height.value.isNaN()

// Rounds each specified edge to a whole dp value; unspecified edges are kept as is
private fun DpRect.round(): DpRect {
    // roundToInt rounds ties toward positive infinity: 10.5 becomes 11 and -10.5 becomes -10.
    val roundedLeft = left.takeIf { !it.value.isNaN() }?.let { it.value.roundToInt().dp } ?: left
    val roundedRight = right.takeIf { !it.value.isNaN() }?.let { it.value.roundToInt().dp } ?: right
    val roundedTop = top.takeIf { !it.value.isNaN() }?.let { it.value.roundToInt().dp } ?: top
    val roundedBottom = bottom.takeIf { !it.value.isNaN() }?.let { it.value.roundToInt().dp } ?: bottom
    return DpRect(
        roundedLeft,
        roundedTop,
        roundedRight,
        roundedBottom
    )
}

private fun DpSize.toIntSize(): IntSize {
    // Dp values become ints one-to-one with no density, and NaN or negative values become 0; for
    // example, -3.2 gives 0.
    val widthInt = width.takeIf { !it.value.isNaN() }?.let { it.value.roundToInt().coerceAtLeast(0) } ?: 0
    val heightInt = height.takeIf { !it.value.isNaN() }?.let { it.value.roundToInt().coerceAtLeast(0) } ?: 0
    return IntSize(widthInt, heightInt)
}

private fun IntOffset.toDpOffset(): DpOffset = DpOffset(x.dp, y.dp)

/**
 * The layout direction is fixed to left-to-right, so Start and End always mean left and right.
 */
private fun Alignment.align(size: DpSize, space: DpSize): DpOffset =
    align(size.toIntSize(), space.toIntSize(), LayoutDirection.Ltr).toDpOffset()
