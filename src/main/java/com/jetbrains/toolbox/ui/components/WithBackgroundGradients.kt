/*
 * Draws six blurred, colored ellipses behind a content slot to form a soft background, and
 * converts the theme's light/dark color pairs into the color set it uses. WithBackgroundGradients
 * reads a flag, the color set and the window descriptor from composition locals. It animates each
 * spot toward its current color, scales each ellipse's size and offset by the ratio of the real
 * window size to a default size picked by wide mode, and pins it to a corner. EllipseWithBlur
 * draws one filled oval with optional blur. The content is composed last, so it sits above the
 * spots.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalBackgroundColors
import com.jetbrains.toolbox.ui.LocalUseBackgroundGradients
import com.jetbrains.toolbox.ui.LocalWideMode
import com.jetbrains.toolbox.ui.asComposeColor
import com.jetbrains.toolbox.ui.APP_FULL_WINDOW_HEIGHT
import com.jetbrains.toolbox.ui.APP_FULL_WINDOW_WIDTH
import com.jetbrains.toolbox.ui.TRAY_WIDGET_HEIGHT
import com.jetbrains.toolbox.ui.TRAY_WIDGET_WIDTH
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * Arguments are positional, so the order here decides which spot each light/dark pair becomes;
 * swapping two lines swaps those spots' colors.
 */
fun com.jetbrains.toolbox.theme.BackgroundColors.fromPluginColors(): BackgroundColors {
  return BackgroundColors(
    ThemeColor(left.light.asComposeColor(), left.dark.asComposeColor()),
    ThemeColor(topLarge.light.asComposeColor(), topLarge.dark.asComposeColor()),
    ThemeColor(topSmall.light.asComposeColor(), topSmall.dark.asComposeColor()),
    ThemeColor(bottom.light.asComposeColor(), bottom.dark.asComposeColor()),
    ThemeColor(rightLarge.light.asComposeColor(), rightLarge.dark.asComposeColor()),
    ThemeColor(rightSmall.light.asComposeColor(), rightSmall.dark.asComposeColor())
  )
}

@Composable
fun WithBackgroundGradients(modifier: Modifier = Modifier, content: @Composable (() -> Unit)) {
  BoxWithConstraints(modifier) {
    val useGradients = LocalUseBackgroundGradients.current
    // The local is read through a delegate, so a new color set recomposes this block.
    val spots by LocalBackgroundColors.current
    val descriptor = LocalWindowDescriptor.current

    // With the flag off, no spots are composed and only the content is shown.
    if (useGradients) {
      // Each spot fades from its previous color with defaultTween instead of jumping, for example
      // when the resolved theme color changes.
      val leftColor by animateColorAsState(spots.left.current, defaultTween())
      val topLargeColor by animateColorAsState(spots.topLarge.current, defaultTween())
      val topSmallColor by animateColorAsState(spots.topSmall.current, defaultTween())
      val bottomColor by animateColorAsState(spots.bottom.current, defaultTween())
      val rightLargeColor by animateColorAsState(spots.rightLarge.current, defaultTween())
      val rightSmallColor by animateColorAsState(spots.rightSmall.current, defaultTween())

      val size = descriptor.size
      val wideMode = LocalWideMode.current

      val windowDefaultWidth = if (wideMode) APP_FULL_WINDOW_WIDTH else TRAY_WIDGET_WIDTH
      val windowDefaultHeight = if (wideMode) APP_FULL_WINDOW_HEIGHT else TRAY_WIDGET_HEIGHT
      // Spot sizes and offsets are scaled relative to the default window size
      val horizontalRatio = size.width / windowDefaultWidth
      val verticalRatio = size.height / windowDefaultHeight
      // One shared radius, so all spots blur equally.
      val blurRadius = 200.dp

      // Offsets move the spot away from its aligned corner. The negative x here pushes it partly
      // past the left edge.
      EllipseWithBlur(
        color = leftColor,
        size = DpSize(274.dp * horizontalRatio, 343.dp * verticalRatio),
        blurRadius = blurRadius,
        modifier = Modifier.align(Alignment.TopStart)
          .offset((-60).dp * horizontalRatio, 103.dp * verticalRatio),
      )

      EllipseWithBlur(
        color = topLargeColor,
        size = DpSize(340.dp * horizontalRatio, 274.dp * verticalRatio),
        blurRadius = blurRadius,
        modifier = Modifier.align(Alignment.TopEnd)
          .offset((-7).dp * horizontalRatio, (-90).dp * verticalRatio),
      )

      EllipseWithBlur(
        color = topSmallColor,
        size = DpSize(141.dp * horizontalRatio, 100.dp * verticalRatio),
        blurRadius = blurRadius,
        modifier = Modifier.align(Alignment.TopEnd)
          .offset((-77).dp * horizontalRatio, (-41).dp * verticalRatio),
      )

      EllipseWithBlur(
        color = bottomColor,
        size = DpSize(360.dp * horizontalRatio, 360.dp * verticalRatio),
        blurRadius = blurRadius,
        modifier = Modifier.align(Alignment.BottomStart)
          .offset((-68).dp * horizontalRatio, 66.dp * verticalRatio),
      )

      EllipseWithBlur(
        color = rightLargeColor,
        size = DpSize(428.dp * horizontalRatio, 507.dp * verticalRatio),
        blurRadius = blurRadius,
        modifier = Modifier.align(Alignment.BottomEnd)
          .offset(123.dp * horizontalRatio, 40.dp * verticalRatio),
      )

      EllipseWithBlur(
        color = rightSmallColor,
        size = DpSize(160.dp * horizontalRatio, 246.dp * verticalRatio),
        blurRadius = blurRadius,
        modifier = Modifier.align(Alignment.BottomEnd)
          .offset(56.dp * horizontalRatio, (-57).dp * verticalRatio)
      )
    }

    // The content is composed after the spots, so it draws over them. It gets the same island
    // color whether or not gradients are on.
    CompositionLocalProvider(LocalIslandColor provides CrystalPalette.General.islandBackground) {
      content()
    }
  }
}

@Composable
fun EllipseWithBlur(
  color: Color,
  size: DpSize,
  blurRadius: Dp,
  modifier: Modifier = Modifier,
) {
  // An unspecified radius skips blurring. Unbounded edge treatment lets the blur spread past the
  // canvas bounds instead of being clipped at them.
  val withBlur = if (blurRadius != Dp.Unspecified) {
    modifier.blur(blurRadius, BlurredEdgeTreatment.Unbounded)
  } else {
    modifier
  }

  // Keyed on color and size, so the draw lambda is rebuilt only when these change. During a color
  // animation that happens on every animated value.
  val draw = remember<DrawScope.() -> Unit>(color, size) { { drawOval(color, size = size.toSize()) } }

  // The canvas is exactly the given size, and drawOval fills that whole area.
  Canvas(withBlur.size(size), draw)
}
