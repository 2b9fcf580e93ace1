/*
 * Draws maxVisibleItems dots around a ring on a Canvas twice radius wide. An infinite linear
 * transition drives a float step; each frame truncates it to the lit dot's index and fades every
 * other dot by how far it trails that index.
 */
package org.jetbrains.crystal

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Dots on a circle of [radius]; the lit dot goes round once every [timeToCompleteAnimationMillis], the ones behind it fading,
 * so at most [maxVisibleItems] dots show at a time.
 */
@Composable
fun LoadingIndicator(
    radius: Dp,
    timeToCompleteAnimationMillis: Int,
    color: Color,
    maxVisibleItems: Int,
    modifier: Modifier = Modifier,
) {
    // Runs from 0 to maxVisibleItems linearly, then restarts at 0, so each dot is lit for an equal
    // share of the period.
    val step by rememberInfiniteTransition().animateFloat(
        initialValue = 0f,
        targetValue = maxVisibleItems.toFloat(),
        animationSpec = infiniteRepeatable(tween(timeToCompleteAnimationMillis, easing = LinearEasing), RepeatMode.Restart),
    )
    Canvas(modifier.size(radius * 2)) {
        val circle = size.minDimension / 2
        // Dot centres sit at circle - dot from the middle, which keeps each dot inside the canvas.
        val dot = circle / 5
        val lit = step.toInt()
        for (i in 0 until maxVisibleItems) {
            val angle = 2 * PI * i / maxVisibleItems - PI / 2
            // Example with 8 dots and lit 1: dot 7 is (1 - 7 + 8) % 8 = 2 behind, so it is drawn
            // at 6/8 of the color's alpha.
            val behind = (lit - i + maxVisibleItems) % maxVisibleItems
            drawCircle(
                color = color.copy(alpha = color.alpha * (maxVisibleItems - behind) / maxVisibleItems),
                radius = dot,
                center = center + Offset(((circle - dot) * cos(angle)).toFloat(), ((circle - dot) * sin(angle)).toFloat()),
            )
        }
    }
}
