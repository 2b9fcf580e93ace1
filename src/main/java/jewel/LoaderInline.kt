/*
 * Draws a looping loading indicator: a ring stroked with a sweep-gradient brush that spins while
 * its stroke width pulses. Two remembered Animatables are each driven forever by their own
 * LaunchedEffect. The Canvas reads both values, so it rotates by the current angle and draws the
 * ring at the current thickness. By default the brush follows MaterialTheme's light or dark
 * setting.
 */
package jewel

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The first color is repeated at stop 1.0 so the sweep has no visible seam where it wraps around.
 */
public val lightThemeGradient: Brush = Brush.sweepGradient(
    0.0f to Color(0xFFFF00EB),
    0.2f to Color(0xFFBD3BFF),
    0.4f to Color(0xFF008EFF),
    0.6f to Color(0xFF58BA00),
    0.8f to Color(0xFFF48700),
    1.0f to Color(0xFFFF00EB),
)

public val darkThemeGradient: Brush = Brush.sweepGradient(
    0.0f to Color(0xFFFF2EEF),
    0.2f to Color(0xFFD178FF),
    0.4f to Color(0xFF289FFF),
    0.6f to Color(0xFF88D444),
    0.8f to Color(0xFFFFE000),
    1.0f to Color(0xFFFF2EEF),
)

@Composable
public fun LoaderInline(
    size: Dp,
    brush: Brush = when {
        MaterialTheme.colors.isLight -> lightThemeGradient
        else -> darkThemeGradient
    },
    modifier: Modifier = Modifier,
) {
    // Stroke width in dp, starting at 1; it is remembered so it survives recomposition.
    val strokeWidth = remember { Animatable(1f) }
    val angle = remember { Animatable(0f) }

    // Keyed on the remembered Animatable, so the effect starts once and is not restarted on
    // recomposition.
    LaunchedEffect(strokeWidth) {
        // Reverse mode makes the width go 1 → about 1.417 → 1, with each leg taking 850 ms.
        strokeWidth.animateTo(
            1.4166666f,
            animationSpec = infiniteRepeatable(
                tween(850, easing = CubicBezierEasing(0.68f, 0f, 0.74f, 0.74f)),
                repeatMode = RepeatMode.Reverse
            )
        )
    }

    LaunchedEffect(angle) {
        // Restart mode jumps from 360 back to 0, which looks seamless because both are the same
        // angle; one full turn per second.
        angle.animateTo(
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(1000, easing = LinearEasing),
            )
        )
    }

    // Rotating ring painted with the gradient brush
    Canvas(
        modifier = Modifier
            .size(size)
            .rotate(angle.value)
            .then(modifier)
    ) {
        val halfSize = (size / 2).toPx()
        val strokeWidthPx = strokeWidth.value.dp.toPx()
        // The full stroke width is subtracted although the stroke is centered on the path, so for
        // size 24dp and stroke 1dp the radius is 11dp and the outer edge sits at 11.5dp.
        val radius = halfSize - strokeWidthPx
        drawCircle(
            brush = brush,
            radius = radius,
            center = Offset(halfSize, halfSize),
            style = Stroke(width = strokeWidthPx)
        )
    }
}
