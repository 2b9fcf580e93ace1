package org.jetbrains.crystal.decorations

import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * A debugging aid: draws a border over the element whose color tells how often it has been
 * recomposed (green at first, turning to red by the tenth time).
 */
fun Modifier.recomposeHighlighter(): Modifier = composed {
    val count = remember { IntArray(1) }
    SideEffect { count[0]++ }
    drawWithContent {
        drawContent()
        val fraction = (count[0].coerceAtMost(10)) / 10f
        drawRect(
            color = Color(red = fraction, green = 1f - fraction, blue = 0f),
            style = Stroke(width = 2.dp.toPx())
        )
    }
}
