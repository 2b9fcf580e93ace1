/*
 * Glue between Compose window state and AWT windows. It resizes a window to its scaled content
 * while holding an anchor, turns Compose sizes into AWT dimensions, wraps a native custom title
 * bar as a NativeWindowHeaderBridge, and sets an AWT window background that depends on whether the
 * window is decorated.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowState

import com.jetbrains.WindowDecorations

import java.awt.Color
import java.awt.Dimension
import java.awt.Window

import kotlin.math.roundToInt

import org.tinylog.kotlin.Logger

/**
 * Resizes the window to the scaled size of its content, keeping the given anchor in place.
 */
internal fun Density.resizeWindow(
    windowState: WindowState,
    contentCoordinates: LayoutCoordinates,
    anchor: Alignment,
    scale: Float,
) {
    // The Density receiver turns the pixel size into dp, which is then scaled; for example,
    // 200x100 px at density 2 gives 100x50 dp, and with scale 1.5 this becomes 150x75 dp.
    val contentSize = contentCoordinates.size.toDpSize() * scale
    // The current position and size are passed together with the anchor, and updateRect writes the
    // resulting rectangle back into windowState.
    val windowRect = updateSize(WindowRect(windowState.position, windowState.size), contentSize, anchor)
    updateRect(windowState, windowRect)
    Logger.trace { "Window content resized. WindowDescriptor position=${windowState.position}, size=${windowState.size}" }
}

/**
 * Unspecified maps to null because it holds no real numbers. Other sizes are rounded to the
 * nearest integer with no density scaling, so 120.6 dp becomes 121.
 */
private fun DpSize.toDimension(): Dimension? = when (this) {
    DpSize.Unspecified -> null
    else -> Dimension(
        width.value.roundToInt(),
        height.value.roundToInt(),
    )
}

/**
 * Each getter reads the title bar again on every access, so the values always follow its current
 * state.
 */
internal fun WindowDecorations.CustomTitleBar.toHeaderBridge() = object : NativeWindowHeaderBridge {
    override val height: Int
        get() = this@toHeaderBridge.height.toInt()
    override val leftInset: Int
        get() = this@toHeaderBridge.leftInset.toInt()
    override val rightInset: Int
        get() = this@toHeaderBridge.rightInset.toInt()

    // These two methods differ only in the flag they pass to forceHitTest: false here, true in the
    // other.
    override fun forwardPointerEventsToNative() {
        forceHitTest(false)
    }

    override fun interceptPointerEventsLocally() {
        forceHitTest(true)
    }
}

private fun Window.windowBackgroundFlashingOnCloseFixHack(
    isUndecorated: Boolean,
    color: ComposeColor,
) {
    // An undecorated window gets white with an alpha of 1 out of 255, which is almost transparent.
    // java.awt.Color(Int) reads only the RGB bits, so a decorated window's background is opaque
    // whatever the Compose alpha is.
    if (isUndecorated) {
        val transparentColor = Color(255, 255, 255, 1)
        background = transparentColor
    } else {
        background = Color(color.toArgb())
    }
}
