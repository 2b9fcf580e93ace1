package org.jetbrains.crystal.decorations

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp

/**
 * Fades the content out towards its left and right edges, over [leadingFade] and [trailingFade]
 * (a zero width leaves that edge sharp), while [enabled]; it shows that the content goes on
 * beyond the edge.
 */
fun Modifier.horizontalFadingEdge(leadingFade: Dp, trailingFade: Dp, enabled: Boolean = true): Modifier =
    if (!enabled) this else this
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            val start = leadingFade.toPx().coerceAtMost(size.width)
            val end = trailingFade.toPx().coerceAtMost(size.width)
            if (start > 0f) {
                drawRect(
                    brush = Brush.horizontalGradient(listOf(Color.Transparent, Color.Black), startX = 0f, endX = start),
                    size = Size(start, size.height),
                    blendMode = BlendMode.DstIn
                )
            }
            if (end > 0f) {
                drawRect(
                    brush = Brush.horizontalGradient(listOf(Color.Black, Color.Transparent), startX = size.width - end, endX = size.width),
                    topLeft = Offset(size.width - end, 0f),
                    size = Size(end, size.height),
                    blendMode = BlendMode.DstIn
                )
            }
        }
