/*
 * Draws soft-edged strips inside a Box by shading from the surface color to transparent.
 * StartBlinker and EndBlinker each pick an edge and a gradient direction, and HorizontalBlinker
 * turns two colors into a left-to-right gradient. Blinker then places a Spacer painted with that
 * brush.
 */
package org.jetbrains.crystal.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.zIndex
import org.jetbrains.crystal.geometry.unit

/**
 * Default strip width for StartBlinker, EndBlinker and HorizontalBlinker; Blinker itself leaves
 * both sizes unspecified by default.
 */
val DEFAULT_BLINKER_SIZE = 2.5.unit

@Composable
fun BoxScope.StartBlinker(width: Dp = DEFAULT_BLINKER_SIZE, zIndex: Float = 1f) {
    // The opaque surface color sits against the Box's start edge and fades to transparent going
    // inward.
    HorizontalBlinker(Alignment.CenterStart, MaterialTheme.colors.surface, Color.Transparent, width, zIndex)
}

@Composable
fun BoxScope.EndBlinker(width: Dp = DEFAULT_BLINKER_SIZE, zIndex: Float = 1f) {
    // This mirrors StartBlinker: it is transparent inward and reaches the surface color at the end
    // edge.
    HorizontalBlinker(Alignment.CenterEnd, Color.Transparent, MaterialTheme.colors.surface, width, zIndex)
}

@Composable
fun BoxScope.HorizontalBlinker(
    alignment: Alignment,
    fromColor: Color,
    toColor: Color,
    width: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f
) {
    // Only the width is forwarded, so the height stays Unspecified and the strip spans the Box's
    // full height.
    Blinker(alignment, Brush.horizontalGradient(colors = listOf(fromColor, toColor)), width = width, zIndex = zIndex)
}

@Composable
fun BoxScope.Blinker(
    alignment: Alignment,
    brush: Brush,
    height: Dp = Dp.Unspecified,
    width: Dp = Dp.Unspecified,
    zIndex: Float = 1f
) {
    // With a zIndex of 1f, the strip draws over Box children left at the default of 0. Each
    // unspecified dimension falls back to filling the Box, so a width of 2.5.unit with no height
    // gives a full-height strip.
    Spacer(
        modifier = Modifier
            .align(alignment)
            .zIndex(zIndex)
            .background(brush)
            .run { if (height.isSpecified) height(height) else fillMaxHeight() }
            .run { if (width.isSpecified) width(width) else fillMaxWidth() }
    )
}
