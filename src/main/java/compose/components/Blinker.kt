/*
 * Draws full-width gradient strips pinned to an edge of a Box, fading between the theme surface
 * color and transparent. TopBlinker and BottomBlinker only choose the edge and the color order,
 * then delegate to Blinker, which emits a single Spacer. All three are BoxScope extensions because
 * the edge placement comes from that scope's align modifier.
 */
package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.zIndex
import org.jetbrains.crystal.geometry.unit

val DEFAULT_BLINKER_HEIGHT = 2.5.unit

@Composable
fun BoxScope.TopBlinker(height: Dp = DEFAULT_BLINKER_HEIGHT, zIndex: Float = 1f) {
    // Surface first, transparent second, so the strip is solid at the top edge and fades downward
    // toward the content.
    Blinker(
        height,
        Alignment.TopCenter,
        MaterialTheme.colors.surface,
        Color.Transparent,
        zIndex,
    )
}

@Composable
fun BoxScope.BottomBlinker(height: Dp = DEFAULT_BLINKER_HEIGHT, zIndex: Float = 1f) {
    // The colors are reversed, so the strip is solid at the bottom edge.
    Blinker(
        height,
        Alignment.BottomCenter,
        Color.Transparent,
        MaterialTheme.colors.surface,
        zIndex,
    )
}

// Full-width strip at the given edge of the box, fading vertically from fromColor to toColor.
@Composable
fun BoxScope.Blinker(
    height: Dp,
    alignment: Alignment,
    fromColor: Color,
    toColor: Color,
    zIndex: Float = 1f,
) {
    // A zIndex of 1 draws the strip above siblings left at the default 0, so it covers content
    // behind it.
    Spacer(
        Modifier
            .align(alignment)
            .zIndex(zIndex)
            .background(Brush.verticalGradient(listOf(fromColor, toColor)))
            .height(height)
            .fillMaxWidth(),
    )
}
