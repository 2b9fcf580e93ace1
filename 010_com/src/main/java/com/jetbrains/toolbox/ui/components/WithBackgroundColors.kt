/*
 * Draws a backdrop of coloured spots behind arbitrary content, scaled to the available width.
 * Settings come from a collected state flow, and the spot colours come from a composition local;
 * each colour animates to its new value. The content is always composed last, so it paints over
 * the spots.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalBackgroundColors
import com.jetbrains.toolbox.ui.LocalSettingsManager
import org.jetbrains.crystal.animations.defaultTween

@Composable
fun WithBackgroundColors(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val settingsManager = LocalSettingsManager.current
    val settings by settingsManager.settings.collectAsState()
    BoxWithConstraints(modifier) {
        // The spots are composed only while this settings flag is on; otherwise just the content
        // is shown.
        if (settings.internal.gateway) {
            // This is a plain Float factor against a 440dp reference width; for example, a
            // maxWidth of 880dp gives 2, so the end spot grows to 700x342*2=684dp.
            val scaleRatio = this.maxWidth / 440.dp
            val endSpotSize = DpSize(350.dp, 342.dp) * scaleRatio
            val topSpotSize = DpSize(264.dp, 324.dp) * scaleRatio
            val startSpotSize = DpSize(390.dp, 372.dp) * scaleRatio

            val spots by LocalBackgroundColors.current
            val startSpotColor by animateColorAsState(spots.start, defaultTween())
            val topSpotColor by animateColorAsState(spots.top, defaultTween())
            val endSpotColor by animateColorAsState(spots.end, defaultTween())

            val endSpotModifier = Modifier
                .align(Alignment.TopEnd)
                .offset(endSpotSize.width * 0.41f, endSpotSize.height * 0.16f)
            val topSpotModifier = Modifier
                .align(Alignment.TopEnd)
                .offset(-(topSpotSize.width * 0.08f), -(topSpotSize.height * 0.4f))
                .rotate(19f)
            val startSpotModifier = Modifier
                .align(Alignment.TopEnd)
                .offset(-(startSpotSize.width * 0.15f), -(startSpotSize.height * 0.19f))

            // Later gradients paint over earlier ones, so the start spot ends up on top.
            RadialGradient(endSpotColor, endSpotSize, endSpotModifier, yRatio = 1f)
            RadialGradient(topSpotColor, topSpotSize, topSpotModifier)
            RadialGradient(startSpotColor, startSpotSize, startSpotModifier)
        }
        content()
    }
}
