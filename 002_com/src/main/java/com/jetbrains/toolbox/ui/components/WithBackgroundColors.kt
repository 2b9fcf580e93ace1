/*
 * Draws three animated radial gradients behind the content, but only when gateway integration and
 * background effects are both enabled; the content is always drawn. Gradient sizes and offsets
 * scale with the box's width relative to a 440 dp design width, and the colors animate whenever
 * the values in LocalBackgroundColors change.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalBackgroundColors
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.LocalShowBackgroundEffects as LocalUseBackgroundEffects
import com.jetbrains.toolbox.ui.components.gateway.DefaultIslandColor
import com.jetbrains.toolbox.ui.components.gateway.LocalIslandColor
import org.jetbrains.crystal.animations.defaultTween

@Composable
fun WithBackgroundColors(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    BoxWithConstraints(modifier = modifier) {
        // If either flag is false, no gradients are composed and only the content below is shown.
        if (LocalGatewayIntegration.current && LocalUseBackgroundEffects.current) {
            val bgColors = LocalBackgroundColors.current

            // Use automatically animated colors
            val start by animateColorAsState(bgColors.value.start, defaultTween())
            val top by animateColorAsState(bgColors.value.top, defaultTween())
            val end by animateColorAsState(bgColors.value.end, defaultTween())

            // Scale radius and center offsets proportionally
            val scale = maxWidth / 440.dp
            // Example: if maxWidth is 880 dp, the scale is 2, so endRadius becomes 700 by 684 dp.
            val endRadius = DpSize(350.dp, 342.dp) * scale
            val topRadius = DpSize(264.dp, 324.dp) * scale
            val startRadius = DpSize(390.dp, 372.dp) * scale

            // Positive offsets push this gradient right and down from the top-end corner, partly
            // past the box edge.
            val endModifier = Modifier
                .align(Alignment.TopEnd)
                .offset(endRadius.width * 0.41f, endRadius.height * 0.16f)
            RadialGradient(end, endRadius, endModifier, 1f)

            // This one is shifted left and up, then rotated 19 degrees.
            val topModifier = Modifier
                .align(Alignment.TopEnd)
                .offset(-topRadius.width * 0.08f, -topRadius.height * 0.4f)
                .rotate(19f)
            RadialGradient(top, topRadius, topModifier)

            val startModifier = Modifier
                .align(Alignment.TopEnd)
                .offset(-startRadius.width * 0.15f, -startRadius.height * 0.19f)
            // Later children of the box draw over earlier ones, so start lies over top, which lies
            // over end.
            RadialGradient(start, startRadius, startModifier)
        }

        // Placed after the gradients so the content draws on top of them, with LocalIslandColor
        // set to DefaultIslandColor for all its descendants.
        CompositionLocalProvider(LocalIslandColor provides DefaultIslandColor.current) { content() }
    }
}
