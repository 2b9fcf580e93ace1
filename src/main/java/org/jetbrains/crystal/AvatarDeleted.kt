/*
 * Wraps the generated avatar: null styling options fall back to defaults, and a deleted avatar is
 * drawn through a zero-saturation layer so it shows in grey.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.decorations.roundShape

/**
 * The generated avatar with optional font, text colour and shape (null keeps the avatar's own);
 * a [deleted] avatar is drawn in grey.
 */
@Composable
fun Avatar(
    name: String,
    modifier: Modifier = Modifier,
    avatarSeed: String? = name,
    textFontFamily: FontFamily?,
    customAvatarTextColor: Color?,
    size: Dp,
    shape: Shape?,
    deleted: Boolean,
) {
    // The filter is appended after the caller's modifier, so only what the inner avatar draws is
    // greyed.
    val greyed = if (!deleted) modifier else modifier.drawWithContent {
        val paint = Paint().apply { colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) }) }
        drawIntoCanvas { canvas ->
            canvas.saveLayer(this.size.toRect(), paint)
            // Content drawn between saveLayer and restore lands in an offscreen layer, which is
            // composited through the saturation-0 filter on restore.
            drawContent()
            canvas.restore()
        }
    }
    // A null font, text colour or shape becomes the default font family, white or roundShape.
    Avatar(
        name = name, modifier = greyed, seed = avatarSeed, fontFamily = textFontFamily ?: FontFamily.Default,
        textColor = customAvatarTextColor ?: Color.White, size = size, shape = shape ?: roundShape,
    )
}
