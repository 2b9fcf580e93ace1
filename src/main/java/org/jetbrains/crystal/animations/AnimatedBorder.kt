package org.jetbrains.crystal.animations

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * How [animatedBorder] runs its light around the element: two lights opposite each other, or
 * one.
 */
enum class AnimatedBorderStyle {
    Symmetrical,
    Dynamic,
}

val LocalAnimatedBorderStyle: ProvidableCompositionLocal<AnimatedBorderStyle> =
    compositionLocalOf { AnimatedBorderStyle.Symmetrical }

/**
 * Draws a border of rounded corners [cornerRadius] over the element, with a light in the accent
 * color running around it once every [durationMillis] (the element is busy meanwhile).
 */
fun Modifier.animatedBorder(cornerRadius: Dp, durationMillis: Int = 3000, width: Dp = 2.dp): Modifier = composed {
    val style = LocalAnimatedBorderStyle.current
    val accent = CrystalPalette.Blues.primaryAccent.current
    val angle by rememberInfiniteTransition().animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis, easing = LinearEasing), RepeatMode.Restart)
    )
    val stops = when (style) {
        AnimatedBorderStyle.Symmetrical -> listOf(accent, Color.Transparent, accent, Color.Transparent, accent)
        AnimatedBorderStyle.Dynamic -> listOf(accent, Color.Transparent, Color.Transparent, accent)
    }
    drawWithContent {
        drawContent()
        val strokeWidth = width.toPx()
        val radius = cornerRadius.toPx()
        drawRoundRect(
            brush = Brush.sweepGradient(*rotatedStops(stops, angle / 360f), center = Offset(size.width / 2, size.height / 2)),
            topLeft = Offset(strokeWidth / 2, strokeWidth / 2),
            size = Size(size.width - strokeWidth, size.height - strokeWidth),
            cornerRadius = CornerRadius(radius, radius),
            style = Stroke(strokeWidth),
        )
    }
}

/**
 * The stops of a sweep gradient of [colors] (evenly spaced, the last equal to the first) turned by
 * [turn] of a full circle: each color moves forward by [turn], and the colors at the seam are
 * interpolated so the circle stays closed.
 */
private fun rotatedStops(colors: List<Color>, turn: Float): Array<Pair<Float, Color>> {
    val count = colors.size - 1
    fun colorAt(position: Float): Color {
        val scaled = (((position % 1f) + 1f) % 1f) * count
        val index = scaled.toInt().coerceAtMost(count - 1)
        return lerp(colors[index], colors[index + 1], scaled - index)
    }
    val moved = (0 until count).map { i -> ((i.toFloat() / count + turn) % 1f) to colors[i] }.sortedBy { it.first }
    val seam = colorAt(-turn)
    return (listOf(0f to seam) + moved + listOf(1f to seam)).toTypedArray()
}
