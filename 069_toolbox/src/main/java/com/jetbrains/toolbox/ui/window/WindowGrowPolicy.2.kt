package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * A [WindowGrowPolicy] can be assign to a [WindowInfo] by the ui.
 * When a [WindowGrowPolicy] is assigned and when the [WindowInfo.minSize] is smaller than the [WindowGrowPolicy] min
 * size then the size of the window will be increased to be bigger than the space that is requested when the window
 * is made visible.
 * When a [WindowGrowPolicy] is assigned and items where removed from the list the size will be decreased to the
 * original size.
 *
 * The size has to be increased to contain as much items from the grow policy list but never bigger then the
 * max height that is defined ([maxHeight]).
 *
 * Optionally it is possible to define a [leftSpacer] that has the height of the screen. That will span the spacing
 * between the top and the bottom of the screen for the window.
 */
data class WindowGrowPolicy(
    /**
     * The padding of the window when the size is increased.
     */
    val spacing: Dp,
    /**
     * The maximal height the window is increased. Bigger and the highest item will be cut.
     */
    val maxHeight: Dp,
    /**
     * The size of the item that is used to calculate how much the height of the window is increase.
     */
    val sizeOfRemovableItem: Dp,
    /**
     * Optionally space to left of the list that spans the  height start from the top to the bottom. This is used for
     * the expanded account list.
     */
    val leftSpacer: Dp? = null,
)

/**
 * Rounds the specified edges of a [DpRect] to whole dp values; unspecified (NaN) edges are kept.
 */
internal fun DpRect.round(): DpRect {
    /**
     * roundToInt throws on NaN, so unspecified edges are passed through as they are instead of
     * being rounded. Halves round toward positive infinity: 10.5.dp becomes 11.dp, -2.5.dp becomes
     * -2.dp, and 10.4.dp becomes 10.dp. Values beyond the Int range clamp to Int.MAX_VALUE or
     * Int.MIN_VALUE.
     */
    return DpRect(
        left = if (left.value.isNaN()) left else left.value.roundToInt().dp,
        right = if (right.value.isNaN()) right else right.value.roundToInt().dp,
        top = if (top.value.isNaN()) top else top.value.roundToInt().dp,
        bottom = if (bottom.value.isNaN()) bottom else bottom.value.roundToInt().dp,
    )
}
