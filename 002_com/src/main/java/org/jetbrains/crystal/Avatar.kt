/*
 * Draws a round avatar that shows the initials of a name over a diagonal two-color gradient.
 * AvatarPalette.gradient turns the seed into a start and end color, and Avatars.initials turns the
 * name into the text. The font size scales with the avatar size. The text is measured, and a
 * Canvas of exactly that measured size draws it, so the Box's center alignment centers the glyphs.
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.theme.monospaceFontFamily as monospaceFont
import org.jetbrains.crystal.decorations.roundShape
import org.jetbrains.crystal.geometry.unit

private val DefaultAvatarSize = 6.unit

/**
 * A gradient avatar for any name
 *
 * Pass [seed] to change gradient without changing the name
 */
@Composable
fun Avatar(
    name: String,
    modifier: Modifier = Modifier,
    seed: String? = name,
    fontFamily: FontFamily? = monospaceFont,
    textColor: Color = Color.White,
    size: Dp = DefaultAvatarSize,
    shape: Shape = roundShape
) {
    // Colors follow the seed, not the name, so callers can change the gradient without changing
    // the initials; seed may also be null.
    val (startColor, endColor) = AvatarPalette.gradient(seed)
    val initials = Avatars.initials(name)

    // Compose replaces infinite offsets with the drawn area's width or height, so the gradient
    // runs from the bottom-left corner to the top-right corner at any size.
    val gradient = Brush.linearGradient(
        listOf(startColor.current, endColor.current),
        start = Offset(0f, Float.POSITIVE_INFINITY),
        end = Offset(Float.POSITIVE_INFINITY, 0f)
    )

    // requiredSize keeps the box at exactly size, even when the parent's constraints are tighter
    // or looser.
    Box(
        modifier.background(gradient, shape).requiredSize(size),
        contentAlignment = Alignment.Center
    ) {
        // For example, a 42 dp avatar gets 42 / 1.75 = 24 sp initials.
        val textStyle = LocalTextStyle.current.copy(
            color = textColor,
            fontSize = (size.value / 1.75f).sp,
            fontWeight = FontWeight.Normal,
            fontFamily = fontFamily,
            letterSpacing = (-0.14).sp
        )
        val measurer = rememberTextMeasurer()
        // Measured again only when the initials or text style change; the size is in pixels.
        val textMeasure = remember(initials, textStyle, measurer) { measurer.measure(initials, textStyle).size }

        with(LocalDensity.current) {
            // Converts the measured pixel size to dp with the current density, so the canvas
            // exactly wraps the text.
            Canvas(Modifier.size(DpSize(textMeasure.width.toDp(), textMeasure.height.toDp()))) {
                drawText(measurer, initials, style = textStyle)
            }
        }
    }
}
