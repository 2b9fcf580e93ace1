/*
 * Helpers that connect Compose window code to AWT and the JetBrains Runtime. They convert sizes,
 * adapt a native custom title bar to NativeWindowHeaderBridge, grow a window to fit its content
 * through a WindowGrowPolicy, and set a window's AWT background colour.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.height
import androidx.compose.ui.unit.width
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.WindowDecorations
import java.awt.Dimension
import java.awt.Window
import kotlin.math.roundToInt
import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

/**
 * Returns null for an unspecified size; otherwise the dp values are rounded to whole units, so
 * 300.4 x 200.5 becomes Dimension(300, 201).
 */
private fun DpSize.toDimension() =
    if (this == DpSize.Unspecified) null
    else Dimension(width.value.roundToInt(), height.value.roundToInt())

/**
 * Float metrics are truncated by toInt, so a height of 28.9 reports 28. forceHitTest(false)
 * forwards pointer events to the native title bar, and true keeps them in Compose.
 */
internal fun WindowDecorations.CustomTitleBar.toHeaderBridge() = object : NativeWindowHeaderBridge {
    override val height: Int
        get() = this@toHeaderBridge.height.toInt()
    override val leftInset: Int
        get() = this@toHeaderBridge.leftInset.toInt()
    override val rightInset: Int
        get() = this@toHeaderBridge.rightInset.toInt()

    override fun forwardPointerEventsToNative() {
        this@toHeaderBridge.forceHitTest(false)
    }

    override fun interceptPointerEventsLocally() {
        this@toHeaderBridge.forceHitTest(true)
    }
}

internal fun Density.resizeWindow(
    descriptor: WindowDescriptor,
    contentCoordinates: LayoutCoordinates,
    growPolicy: WindowGrowPolicy
) {
    // The layout size is in pixels and the receiver Density converts it, so 600x400 px at density
    // 2 gives 300x200 dp.
    val contentSize = DpSize(contentCoordinates.size.width.toDp(), contentCoordinates.size.height.toDp())
    val windowOffset = DpOffset(descriptor.position.x, descriptor.position.y)
    // A position without concrete coordinates, such as the platform default, yields an unspecified
    // offset; the bounds then stay untouched and only the log line runs.
    if (windowOffset != DpOffset.Unspecified) {
        val currentBounds = DpRect(windowOffset, descriptor.size)

        // The grow policy picks the new rectangle from the current bounds and the measured
        // content. Its left and top become the position, and its width and height become the size.
        val newBounds = growPolicy.newBounds(currentBounds, contentSize)
        descriptor.position = WindowPosition(newBounds.left, newBounds.top)
        descriptor.size = DpSize(newBounds.width, newBounds.height)
    }
    Logger.trace {
        "Window content resized. WindowDescriptor position=${descriptor.position}, size=${descriptor.size}"
    }
}

private fun windowBackgroundFlashingOnCloseFixHack(
    window: Window,
    isUndecorated: Boolean,
    color: Color
) {
    // Undecorated windows get white with alpha 1 out of 255; decorated ones get the given colour
    // converted to ARGB, keeping its alpha.
    if (isUndecorated) {
        // almost fully transparent white
        val transparentColor = java.awt.Color(255, 255, 255, 1)
        window.background = transparentColor
    } else {
        window.background = java.awt.Color(color.toArgb())
    }
}
