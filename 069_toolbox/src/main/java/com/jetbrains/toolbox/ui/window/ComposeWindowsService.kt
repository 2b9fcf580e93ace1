/*
 * Extension helpers connect Compose sizing to AWT windows. They convert Dp sizes to AWT
 * dimensions, wrap a native title bar as CustomHeaderInfo, recompute bounds through a
 * WindowGrowPolicy when content is measured, and set an AWT window background based on decoration.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.isUnspecified
import com.jetbrains.WindowDecorations
import java.awt.Dimension
import java.awt.Window
import androidx.compose.ui.graphics.Color as ComposeColor
import kotlin.math.roundToInt
import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

/**
 * Rounds each Dp value to the nearest whole number, so 120.6 x 80.4 dp gives 121 x 80. An
 * unspecified size gives null.
 */
private fun DpSize.toDimension(): Dimension? =
    if (isUnspecified)
        null
    else
        Dimension(width.value.roundToInt(), height.value.roundToInt())


internal fun WindowDecorations.CustomTitleBar.toHeaderInfo(): CustomHeaderInfo {
    val customTitleBar = this
    // The getters read the title bar on every access, so callers see its current height and insets
    // rather than a snapshot.
    return object : CustomHeaderInfo {
        override val height: Int
            get() = customTitleBar.height.toInt()

        override val leftInset: Int
            get() = customTitleBar.leftInset.toInt()

        override val rightInset: Int
            get() = customTitleBar.rightInset.toInt()

        override fun passEventToNative() {
            customTitleBar.forceHitTest(false)
        }
    }
}

internal fun Density.resizeWindow(
    descriptor: WindowDescriptor,
    contentCoordinates: LayoutCoordinates,
    growPolicy: WindowGrowPolicy,
) {
    // Layout size is in pixels, and toDp divides by this Density, so 200 px at density 2 becomes
    // 100 dp.
    val contentSize = DpSize(
        contentCoordinates.size.width.toDp(),
        contentCoordinates.size.height.toDp()
    )

    // Bounds with any unspecified edge are left unchanged, but the trace below still logs.
    if (descriptor.bounds.isSpecified()) {
        descriptor.bounds = growPolicy.newBounds(descriptor.bounds, contentSize)
    }
    Logger.trace { "Window content resized. WindowDescriptor.bounds changed to ${descriptor.bounds}" }
}

private fun DpRect.isSpecified(): Boolean =
    left.isSpecified && top.isSpecified && right.isSpecified && bottom.isSpecified

private fun windowBackgroundFlashingOnCloseFixHack(
    window: Window,
    undecorated: Boolean,
    emptyStateColor: ComposeColor,
) {
    if (undecorated) {
        // Almost fully transparent white background
        val transparent = java.awt.Color(0xFF, 0xFF, 0xFF, 0x01)
        window.background = transparent
    } else {
        window.background = emptyStateColor.toArgb().let { java.awt.Color(it) }
    }
}
