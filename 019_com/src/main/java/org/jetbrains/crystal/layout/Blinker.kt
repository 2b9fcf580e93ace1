/*
 * Draws thin gradient strips along the start or end edge of a Box, each fading between an opaque
 * and a transparent theme colour. StartBlinker and EndBlinker choose the colour order and pass it
 * to HorizontalBlinker, which builds a left-to-right gradient brush. Blinker then aligns, stacks
 * and sizes a Spacer painted with that brush.
 */
package org.jetbrains.crystal.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.isSpecified
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.ThemeColor

val DEFAULT_BLINKER_SIZE: Dp = 2.5.unit

@Composable
fun BoxScope.StartBlinker(
    width: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f
) {
    // The gradient runs opaque on the left to transparent on the right, so in a left-to-right
    // layout the opaque side sits on the box edge and fades toward the interior.
    HorizontalBlinker(
        alignment = Alignment.CenterStart,
        fromColor = BlinkerColors.Opaque.current,
        toColor = BlinkerColors.Transparent.current,
        width = width,
        zIndex = zIndex
    )
}

@Composable
fun BoxScope.EndBlinker(
    width: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f
) {
    HorizontalBlinker(
        alignment = Alignment.CenterEnd,
        fromColor = BlinkerColors.Transparent.current,
        toColor = BlinkerColors.Opaque.current,
        width = width,
        zIndex = zIndex
    )
}

@Composable
fun BoxScope.HorizontalBlinker(
    alignment: Alignment,
    fromColor: Color,
    toColor: Color,
    width: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f
) {
    // With no start or end offsets given, the horizontal gradient spans the whole width of the
    // strip.
    Blinker(
        alignment = alignment,
        brush = Brush.horizontalGradient(
            listOf(
                fromColor, toColor
            )
        ),
        width = width,
        zIndex = zIndex
    )
}

@Composable
fun BoxScope.Blinker(
    alignment: Alignment,
    brush: Brush,
    height: Dp = Dp.Unspecified,
    width: Dp = Dp.Unspecified,
    zIndex: Float = 1f
) {
    // An unspecified height or width makes the strip fill the Box in that direction. So
    // HorizontalBlinker's calls get a fixed width and full height, drawn above siblings that keep
    // the default zIndex of 0.
    Spacer(
        modifier = Modifier
            .align(alignment)
            .zIndex(zIndex)
            .background(brush = brush)
            .then(if (height.isSpecified)
                Modifier.height(height = height)
            else
                Modifier.fillMaxHeight()
            )
            .then(if (width.isSpecified)
                Modifier.width(width = width)
            else
                Modifier.fillMaxWidth()
            )
    )
}

/**
 * Each pair shares the same RGB and differs only in alpha, so the gradient fades without a hue
 * shift.
 */
private val BlinkerColors = object {
    val Transparent = ThemeColor(
        light = Color(0x00FEFBFC),
        dark = Color(0x00201923)
    )

    val Opaque = ThemeColor(
        light = Color(0xFFFEFBFC),
        dark = Color(0xFF201923)
    )
}
