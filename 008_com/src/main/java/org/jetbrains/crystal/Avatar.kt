/*
 * Draws an avatar: a box of fixed size, filled with a two-color linear gradient and clipped to a
 * shape, with the name's initials centered inside. The gradient pair comes from AvatarPalette,
 * keyed by seed, and the initials come from Avatars. The font size scales with the avatar size, so
 * the initials keep their proportion at any size.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.decorations.roundShape
import org.jetbrains.crystal.geometry.unit

private val DEFAULT_AVATAR_SIZE: Dp = 6.unit

@Composable
fun Avatar(
    name: String,
    modifier: Modifier = Modifier,
    seed: String = name,
    textColor: Color = MaterialTheme.colors.surface,
    size: Dp = DEFAULT_AVATAR_SIZE,
    initialsRatio: Float = 0.42F,
    shape: Shape = roundShape,
) {
  // The seed defaults to the name, but a caller can pass another seed to keep the colors fixed
  // while the displayed name changes.
  val (startColor, endColor) = AvatarPalette.gradient(seed)
  val initials = Avatars.initials(name)
  // The requiredSize call holds the avatar at the given size even when the parent's constraints
  // are tighter or looser.
  Box(modifier
          .background(Brush.linearGradient(listOf(startColor, endColor)), shape)
          .requiredSize(size),
      contentAlignment = Alignment.Center) {
    // The Dp number is reused directly as the sp number, so with a size of 40.dp and a ratio of
    // 0.42 the initials are 16.8.sp.
    val textStyle = LocalTextStyle.current.copy(
        color = textColor, fontSize = (size.value * initialsRatio).sp)
    val textMeasurer = rememberTextMeasurer()
    // we calculate the size of a text and create canvas with the exact size,
    // so the box centers the drawn text itself
    val textSize = remember(initials, textStyle) { textMeasurer.measure(initials, textStyle).size }
    // The measured size is in pixels, so it is converted to Dp with the current density before it
    // sizes the canvas.
    val canvasSize = with(LocalDensity.current) {
      DpSize(textSize.width.toDp(), textSize.height.toDp())
    }
    Canvas(Modifier.size(canvasSize)) {
      drawText(textMeasurer, initials, style = textStyle)
    }
  }
}
