/*
 * Draws a fixed-size avatar: a diagonal two-color gradient filling the given shape, with the
 * name's initials centered on top. Gradient colors are chosen from the seed and initials are
 * derived from the name. The initials are measured with the same style used to draw them, and that
 * pixel size is converted to dp so the canvas exactly fits the text and the box can center it.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.theme.monospaceFontFamily as monospaceFont
import org.jetbrains.crystal.decorations.roundShape
import org.jetbrains.crystal.geometry.unit

private val DEFAULT_AVATAR_SIZE = 6.unit

@Composable
fun Avatar(
    name: String,
    modifier: Modifier = Modifier,
    seed: String? = name,
    fontFamily: FontFamily = monospaceFont,
    textColor: Color = Color.White,
    size: Dp = DEFAULT_AVATAR_SIZE,
    initialsRatio: Float = 0.52f,
    shape: Shape = roundShape
) {
    // The seed defaults to the name but may be set apart from it, or to null, to pick colors
    // independently of the displayed initials.
    val (fromState, toState) = AvatarPalette.gradient(seed)
    val initials = Avatars.initials(name)
    // Infinite offsets resolve to the drawing bounds, so the gradient runs from the bottom-left
    // corner to the top-right; requiredSize enforces the size even when the incoming constraints
    // differ.
    Box(
        modifier
            .background(
                Brush.linearGradient(
                    listOf(fromState.current, toState.current),
                    start = Offset(0f, Float.POSITIVE_INFINITY),
                    end = Offset(Float.POSITIVE_INFINITY, 0f)
                ),
                shape
            )
            .requiredSize(size),
        contentAlignment = Alignment.Center
    ) {
        // Font size follows the avatar size, for example 40 dp with ratio 0.52 gives 20.8 sp;
        // other text attributes come from the ambient style.
        val style = LocalTextStyle.current.copy(
            color = textColor,
            fontSize = (size.value * initialsRatio).sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            letterSpacing = (-0.14).sp
        )
        val textMeasurer = rememberTextMeasurer()
        // Measured again when the initials or the text style change.
        val textSize = remember(initials, style) {
            textMeasurer.measure(initials, style).size
        }
        // The measurer reports pixels, so the current density turns them into dp for the canvas
        // modifier.
        val textDpSize = LocalDensity.current.run {
            DpSize(textSize.width.toDp(), textSize.height.toDp())
        }
        // Drawing at the canvas origin places the text within the measured bounds, and the box
        // centers that canvas.
        Canvas(Modifier.size(textDpSize)) {
            drawText(textMeasurer, initials, style = style)
        }
    }
}
