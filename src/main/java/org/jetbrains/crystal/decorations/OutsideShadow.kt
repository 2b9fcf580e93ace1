package org.jetbrains.crystal.decorations

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.skiaPaint
import androidx.compose.ui.unit.Dp
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.MaskFilter

/**
 * Draws a soft shadow of [color] around the element, fading out over [outerRadius]. The shadow starts
 * [progressPadding] outside the element's bounds (room for a progress border) and never paints inside
 * that area, so a translucent element stays free of it.
 */
fun Modifier.outsideShadow(outerRadius: Dp, progressPadding: Dp, color: Color): Modifier = drawBehind {
    val padding = progressPadding.toPx()
    val radius = outerRadius.toPx()
    val inner = Rect(-padding, -padding, size.width + padding, size.height + padding)
    val paint = Paint().also {
        it.color = color
        it.skiaPaint.maskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, radius / 2)
    }
    clipPath(Path().apply { addRect(inner) }, ClipOp.Difference) {
        drawIntoCanvas { it.drawRoundRect(inner.left, inner.top, inner.right, inner.bottom, radius, radius, paint) }
    }
}
