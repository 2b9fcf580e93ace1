/*
 * Draws a gradient strip along one edge of a Box that fades from an opaque theme color at the edge
 * to transparent toward the interior. Each edge function picks an alignment and a color order. The
 * Vertical and Horizontal variants build the brush and fix the thickness on one axis. Blinker
 * turns this into an aligned Spacer that fills the parent on the other axis.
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.zIndex
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.ThemeColor

val DEFAULT_BLINKER_SIZE = 2.5.unit

@Composable
fun BoxScope.StartBlinker(
    size: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f,
) {
    // The opaque color comes first, so the gradient is solid at the start edge and fades toward
    // the content.
    HorizontalBlinker(Alignment.CenterStart, BlinkerColors.Opaque.current, BlinkerColors.Transparent.current, size, zIndex)
}

@Composable
fun BoxScope.EndBlinker(
    size: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f,
) {
    // The colors are reversed relative to StartBlinker so the opaque end sits against the end
    // edge.
    HorizontalBlinker(Alignment.CenterEnd, BlinkerColors.Transparent.current, BlinkerColors.Opaque.current, size, zIndex)
}

@Composable
fun BoxScope.TopBlinker(
    size: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f,
) {
    VerticalBlinker(Alignment.TopCenter, BlinkerColors.Opaque.current, BlinkerColors.Transparent.current, size, zIndex)
}

@Composable
fun BoxScope.BottomBlinker(
    size: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f,
) {
    VerticalBlinker(Alignment.BottomCenter, BlinkerColors.Transparent.current, BlinkerColors.Opaque.current, size, zIndex)
}

@Composable
fun BoxScope.VerticalBlinker(
    alignment: Alignment,
    color1: Color,
    color2: Color,
    size: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f,
) {
    // Only height is passed, so the strip is size tall and stretches across the parent's full
    // width.
    Blinker(alignment, Brush.verticalGradient(listOf(color1, color2)), height = size, zIndex = zIndex)
}

@Composable
fun BoxScope.HorizontalBlinker(
    alignment: Alignment,
    color1: Color,
    color2: Color,
    size: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f,
) {
    // Only width is passed, so the strip is size wide and fills the parent's height.
    Blinker(alignment, Brush.horizontalGradient(listOf(color1, color2)), width = size, zIndex = zIndex)
}

@Composable
fun BoxScope.Blinker(
    alignment: Alignment,
    brush: Brush,
    height: Dp = Dp.Unspecified,
    width: Dp = Dp.Unspecified,
    zIndex: Float = 1f,
) {
    // An unspecified dimension makes the blinker span the whole parent in that direction
    val modifier = Modifier
        .align(alignment)
        .zIndex(zIndex)
        .background(brush)
        .run {
            if (height.isSpecified) {
                height(height)
            } else {
                fillMaxHeight()
            }
        }
        .run {
            if (width.isSpecified) {
                width(width)
            } else {
                fillMaxWidth()
            }
        }
    // The Spacer draws only the brush background. A zIndex of 1 places it above siblings left at
    // the default of 0.
    Spacer(modifier)
}

/**
 * Each pair uses the same light and dark colors and differs only in the alpha byte, 00 versus FF.
 * The gradient therefore changes opacity without shifting hue.
 */
private val BlinkerColors = object {
    val Transparent = ThemeColor(Color(0x00FEFBFC), Color(0x00201923), null)
    val Opaque = ThemeColor(Color(0xFFFEFBFC), Color(0xFF201923), null)
}
