/*
 * Draws the content first, then strokes a shape around it, pushed outward from the bounds by a
 * gap. The canvas is shifted up and left by the gap, and the shape is built for the enlarged size.
 * After stroking, the shift is undone.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit

fun Modifier.outline(
    color: Color,
    shape: Shape = RoundedCornerShape(0.5.unit),
    outlineWidth: Dp = 1.dp,
    outlineGap: Dp = 2.dp
) = drawWithContent {
    drawContent()

    val outlineGapPx = outlineGap.toPx()

    val offsetTop = -outlineGapPx
    val offsetLeft = -outlineGapPx

    // Example: a 100 by 40 px box with a 2 px gap gets a 104 by 44 px outline whose corner is at
    // (-2, -2).
    drawContext.transform.translate(offsetLeft, offsetTop)

    val width = size.width + outlineGapPx * 2
    val height = size.height + outlineGapPx * 2

    // The stroke is centred on the shape's edge, so half its width falls inside the gap.
    val strokeWidth = outlineWidth.toPx()

    drawOutline(
        outline = shape.createOutline(
            size = androidx.compose.ui.geometry.Size(width, height),
            layoutDirection = layoutDirection,
            density = this
        ),
        color = color,
        style = Stroke(width = strokeWidth)
    )

    // This undoes the translation so later drawing in this scope is not offset.
    drawContext.transform.translate(-offsetLeft, -offsetTop)
}
