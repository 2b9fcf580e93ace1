/*
 * Wraps the foundation vertical scrollbar so that it fades between full opacity and a minimum
 * alpha as visibility changes. The animated alpha scales the theme's onBackground color for both
 * the hover and unhover states, and the bar is raised by zIndex, padded and stretched to full
 * height.
 */
package org.jetbrains.crystal.layout

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import org.jetbrains.crystal.geometry.unit

/**
 * Vertical padding is half the thickness, so 0.75 units gives 0.375 units at each end.
 */
val DefaultScrollbarPaddings = PaddingValues(horizontal = 0.25.unit, vertical = (3 / 4.0).unit / 2)
val DefaultScrollbarThickness = (3 / 4.0).unit

@Composable
fun VerticalScrollbar(
    visible: Boolean,
    scrollbarAdapter: ScrollbarAdapter,
    modifier: Modifier = Modifier,
    zIndex: Float = 2f,
    minAlpha: Float = 0f,
    paddings: PaddingValues = DefaultScrollbarPaddings
) {
    // minAlpha must lie in the range from 0 inclusive to 1 exclusive.
    require(minAlpha >= 0 && minAlpha < 1)
    // A 40 ms linear fade; with minAlpha 0.2, a hidden bar's unhover alpha is 0.3 × 0.2 = 0.06.
    val alpha by animateFloatAsState(
        if (visible) 1f else minAlpha,
        animationSpec = tween(40, easing = LinearEasing)
    )
    androidx.compose.foundation.VerticalScrollbar(
        scrollbarAdapter,
        modifier = modifier.zIndex(zIndex).padding(paddings).fillMaxHeight(),
        style = LocalScrollbarStyle.current.copy(
            unhoverColor = MaterialTheme.colors.onBackground.copy(alpha = 0.3f * alpha),
            hoverColor = MaterialTheme.colors.onBackground.copy(alpha = 0.55f * alpha),
            thickness = DefaultScrollbarThickness
        )
    )
}
