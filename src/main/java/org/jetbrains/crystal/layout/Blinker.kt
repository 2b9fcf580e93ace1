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
import androidx.compose.ui.zIndex
import org.jetbrains.crystal.geometry.unit

/**
 * Thickness of each edge bar along its gradient direction, shared as the default by all four edge
 * variants.
 */
val DEFAULT_BLINKER_SIZE = 2.5.unit

/**
 * A gradient bar on the top of the Box's content.
 *
 * @param height     the height of the bar
 * @param zIndex     the z-index of the bar
 */
@Composable
fun BoxScope.TopBlinker(height: Dp = DEFAULT_BLINKER_SIZE, zIndex: Float = 1f) =
    VerticalBlinker(Alignment.TopCenter, MaterialTheme.colors.surface, Color.Transparent, height, zIndex)

/**
 * A gradient bar at the bottom of the Box's content.
 *
 * @param height     the height of the bar
 * @param zIndex     the z-index of the bar
 */
@Composable
fun BoxScope.BottomBlinker(height: Dp = DEFAULT_BLINKER_SIZE, zIndex: Float = 1f) =
    VerticalBlinker(Alignment.BottomCenter, Color.Transparent, MaterialTheme.colors.surface, height, zIndex)

/**
 * A gradient bar at the start of the Box's content.
 *
 * @param width     the width of the bar
 * @param zIndex    the z-index of the bar
 */
@Composable
fun BoxScope.StartBlinker(width: Dp = DEFAULT_BLINKER_SIZE, zIndex: Float = 1f) =
    HorizontalBlinker(Alignment.CenterStart, MaterialTheme.colors.surface, Color.Transparent, width, zIndex)

/**
 * A gradient bar at the end of the Box's content.
 *
 * @param width     the width of the bar
 * @param zIndex    the z-index of the bar
 */
@Composable
fun BoxScope.EndBlinker(width: Dp = DEFAULT_BLINKER_SIZE, zIndex: Float = 1f) =
    HorizontalBlinker(Alignment.CenterEnd, Color.Transparent, MaterialTheme.colors.surface, width, zIndex)

/**
 * A vertical gradient bar.
 *
 * @param alignment the alignment within the box
 * @param fromColor the color gradient starts from
 * @param toColor   the color gradient reaches its end at
 * @param height    the height of the bar
 * @param zIndex    the z-index of the bar
 */
@Composable
fun BoxScope.VerticalBlinker(
    alignment: Alignment,
    fromColor: Color,
    toColor: Color,
    height: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f
) = Blinker(alignment, Brush.verticalGradient(listOf(fromColor, toColor)), height = height, zIndex = zIndex)

/**
 * A horizontal gradient bar.
 *
 * @param alignment the alignment within the box
 * @param fromColor the color gradient starts from
 * @param toColor   the color gradient reaches its end at
 * @param width     the width of the bar
 * @param zIndex    the z-index of the bar
 */
@Composable
fun BoxScope.HorizontalBlinker(
    alignment: Alignment,
    fromColor: Color,
    toColor: Color,
    width: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f
) = Blinker(alignment, Brush.horizontalGradient(listOf(fromColor, toColor)), width = width, zIndex = zIndex)

/**
 * A simple background-painted spacer that acts as a visual bar.
 *
 * @param alignment the alignment within the box
 * @param brush     the drawing brush, i.e. gradient
 * @param height    the height of the bar, or [Dp.Unspecified] for filling the available height
 * @param width     the width of the bar, or [Dp.Unspecified] for filling the available width
 * @param zIndex    the z-index of the bar
 */
@Composable
fun BoxScope.Blinker(
    alignment: Alignment,
    brush: Brush,
    height: Dp = Dp.Unspecified,
    width: Dp = Dp.Unspecified,
    zIndex: Float = 1f
) {
    // The default zIndex of 1 raises the bar above siblings left at 0, so it overlays the edge of
    // the content instead of being drawn under it.
    val modifier = Modifier.align(alignment).zIndex(zIndex).background(brush).let {
        // Dp.Unspecified holds a NaN value, so a NaN test detects "no size given"; an equality
        // check against it would never match, because NaN never equals itself.
        if (!height.value.isNaN()) {
            it.height(height)
        } else {
            it.fillMaxHeight()
        }
    }.let {
        // Vertical blinkers pass only a height, so their width falls through to fillMaxWidth and
        // they span the whole box; horizontal blinkers likewise span its full height.
        if (!width.value.isNaN()) {
            it.width(width)
        } else {
            it.fillMaxWidth()
        }
    }

    // A Spacer has no content, so its size comes only from the modifier; with both sizes
    // unspecified, the bar fills the entire box.
    Spacer(modifier)
}
