/*
 * Draws a clickable chip whose background and outline follow its hover, press and focus state,
 * styled from LocalChipStyle. One remembered interaction source is handed to ButtonLayout and read
 * back as three boolean states. Those states pick a target background color and outline alpha, and
 * both targets are animated over the style's duration. The content is drawn under the chip's text
 * style, and LocalChipStyle supplies a default style wherever no other is provided.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.ButtonLayout
import org.jetbrains.crystal.secondaryContentColor
import org.jetbrains.crystal.theme.CrystalPalette

@Composable fun Chip(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  padding: PaddingValues = LocalChipStyle.current.padding,
  shape: CornerBasedShape = LocalChipStyle.current.shape,
  contentStyle: TextStyle = LocalChipStyle.current.contentStyle(),
  content: @Composable () -> Unit,
) {
  // Remembered so the same source survives recomposition; a fresh one each time would lose the
  // collected hover, press and focus states.
  val interactionSource = remember {
    MutableInteractionSource()
  }

  val isHovered by interactionSource.collectIsHoveredAsState()
  val isPressed by interactionSource.collectIsPressedAsState()
  val isFocused by interactionSource.collectIsFocusedAsState()

  val style = LocalChipStyle.current

  // Pressed wins over hovered or focused, so a chip that is both hovered and pressed shows the
  // pressed color.
  val backgroundColor = when {
    isPressed -> style.pressedBackgroundColor.current
    isHovered || isFocused -> style.hoveredBackgroundColor.current
    else -> style.backgroundColor.current
  }

  // The tween takes the style's duration in milliseconds, so color changes fade rather than jump.
  val animBackground by animateColorAsState(backgroundColor, animationSpec = tween(style.animationDuration))
  // Fading to a transparent copy of this same color changes only alpha, so the outline does not
  // shift hue while it fades.
  val primaryOutline = CrystalPalette.General.primaryBorder.current
  // The outline is only visible while the chip is pressed, focused or hovered
  val animOutline by animateColorAsState(
    targetValue = if (isPressed || isFocused || isHovered) primaryOutline else primaryOutline.copy(alpha = 0f),
    animationSpec = tween(style.animationDuration))

  ButtonLayout(
    onClick,
    modifier,
    true,
    false,
    BorderStroke(1.dp, animOutline),
    padding,
    shape = shape,
    colors = ButtonDefaults.outlinedButtonColors(
      backgroundColor = animBackground,
      contentColor = style.contentColor.current
    ),
    interactionSource = interactionSource
  ) {
    // Providing LocalTextStyle makes text inside content use contentStyle unless that text sets
    // its own style.
    CompositionLocalProvider(
      LocalTextStyle provides contentStyle
    ) {
      content()
    }
  }
}

/**
 * Default used by any Chip with no ChipStyle provided above it; the padding is 1.5 units
 * horizontal and 1 unit vertical.
 */
val LocalChipStyle: ProvidableCompositionLocal<ChipStyle> = compositionLocalOf {
  ChipStyle(
    PaddingValues(1.5.unit, 1.unit),
    RoundedCornerShape(2.5.unit),
    CrystalPalette.General.secondaryBackground,
    CrystalPalette.General.hover,
    CrystalPalette.General.primaryBackground,
    contentColor = secondaryContentColor,
    contentStyle = { MaterialTheme.typography.body2 }
  )
}
