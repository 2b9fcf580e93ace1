/*
 * Draws a full-height vertical scrollbar whose opacity fades between fully shown and a minimum
 * alpha, depending on the visible flag. Its thickness comes from a shared constant, and its colors
 * are derived from the theme's primary text color, scaled by the animated alpha.
 */
package org.jetbrains.crystal.layout

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

val DefaultScrollbarPadding = PaddingValues(0.25.unit, 0.75.unit)
/**
 * The vertical padding is 0.75 units halved, which gives 0.375 units.
 */
val DefaultScrollbarPaddings = PaddingValues(horizontal = 0.25.unit, vertical = (3 / 4.0).unit / 2)
val DefaultScrollbarThickness = 0.75.unit

@Composable
fun VerticalScrollbar(visible: Boolean, scrollbarAdapter: ScrollbarAdapter, modifier: Modifier = Modifier, zIndex: Float = 2f, minAlpha: Float = 0.0f, paddings: PaddingValues = DefaultScrollbarPadding) {
    // The minimum alpha must be in [0, 1). Any other value makes require throw
    // IllegalArgumentException.
    require(minAlpha >= 0.0 && minAlpha < 1.0)
    // When visible changes, the alpha animates linearly over 40 ms toward 1 or toward minAlpha.
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else minAlpha,
        animationSpec = tween(
            durationMillis = 40,
            easing = LinearEasing
        )
    )

    // Padding is applied before fillMaxHeight, so the bar fills the height left after padding. At
    // an alpha of 0.5, the unhovered color alpha is 0.15 and the hovered color alpha is 0.275.
    VerticalScrollbar(
        adapter = scrollbarAdapter,
        modifier = modifier.zIndex(zIndex).padding(paddings).fillMaxHeight(),
        reverseLayout = false,
        style = LocalScrollbarStyle.current.copy(
            thickness = DefaultScrollbarThickness,
            unhoverColor = CrystalPalette.General.primaryText.current.copy(alpha = 0.3f * alpha),
            hoverColor = CrystalPalette.General.primaryText.current.copy(alpha = 0.55f * alpha)
        )
    )
}
