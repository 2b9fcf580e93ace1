package org.jetbrains.crystal.decorations

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.skiaPaint
import androidx.compose.ui.graphics.toSkiaRect
import androidx.compose.ui.unit.Dp
import org.jetbrains.skia.Canvas.SaveLayerFlags
import org.jetbrains.skia.Canvas.SaveLayerFlagsSet
import org.jetbrains.skia.Canvas.SaveLayerRec
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.ImageFilter

/** Blurs what this element draws by [radius]. */
fun Modifier.blurContent(radius: Dp): Modifier = blur(radius)

/**
 * Blurs what is already drawn behind this element (24 px, as the built Message does), within [shape], and tints it
 * with [color] over [blendColor]; the element's content is drawn on top, unblurred.
 */
fun Modifier.blurredBackground(shape: Shape, color: Color, blendColor: Color): Modifier {
    val tint = color.compositeOver(blendColor)
    val blurFilter = ImageFilter.makeBlur(24f, 24f, FilterTileMode.CLAMP)
    return clip(shape).drawWithContent {
        val filterPaint = Paint().skiaPaint
        filterPaint.imageFilter = blurFilter
        val canvas = drawContext.canvas.nativeCanvas
        canvas.saveLayer(
            SaveLayerRec(
                bounds = size.toRect().toSkiaRect(),
                paint = filterPaint,
                saveLayerFlags = SaveLayerFlags(SaveLayerFlagsSet.InitWithPrevious)
            )
        )
        canvas.restore()
        drawRect(color = tint, size = size)
        drawContent()
    }
}
