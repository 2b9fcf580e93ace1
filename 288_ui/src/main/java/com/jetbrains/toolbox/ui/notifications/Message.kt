/*
 * Renders a notification message as a row with an optional icon and a content column that fills
 * the remaining width, over a chosen background and an optional border. The ImageKey overload
 * wraps its key and tint in MessageIcon and passes them to the general overload with the default
 * fill, so both overloads share one layout. The top-level values hold default accents, paddings
 * and spacings in crystal units.
 */
package com.jetbrains.toolbox.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.image.ImageKey

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.IslandShape as islandShape
import org.jetbrains.crystal.decorations.blurredBackground
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun Message(
    icon: @Composable (() -> Unit)?,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    borderColor: Color = Color.Unspecified,
    backgroundKind: MessageBackground = MessageBackground.DefaultFill,
    shape: Shape = islandShape,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    content: @Composable () -> Unit
) {
  // Blur draws a blurred backdrop in the shape from the variant's color and blend color, while
  // both fill kinds get their color from colorProvider during composition.
  val backgroundContent = when (backgroundKind) {
    is MessageBackground.Blur -> Modifier.blurredBackground(shape, backgroundKind.color, backgroundKind.blendColor)
    MessageBackground.DefaultFill,
    is MessageBackground.Fill -> Modifier.background(backgroundKind.colorProvider(), shape)
  }

  // Border and background come before padding, so they cover the padded area and the padding
  // insets the icon and content inside them.
  SpacedRow(
    spacing = 1.unit,
    modifier = modifier
      // The border is drawn only when a border color is given
      .then(if (borderColor != Color.Unspecified) Modifier.border(1.dp, borderColor, shape) else Modifier)
      .then(backgroundContent)
      .padding(paddingValues)
      .fillMaxWidth(),
    verticalAlignment = verticalAlignment,
  ) {
    icon?.invoke()

    // weight(1f) gives the content whatever width is left after the icon and the 1-unit spacing.
    Column(Modifier.weight(1f)) {
      content()
    }
  }
}

@Composable
fun Message(
  icon: ImageKey,
  iconTint: Color,
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultMessagePaddings,
  borderColor: Color = Color.Unspecified,
  shape: Shape = islandShape,
  verticalAlignment: Alignment.Vertical = Alignment.Top,
  content: @Composable () -> Unit
) {
  // This overload always uses the default fill, so it cannot ask for a blurred background.
  Message(
    icon = { MessageIcon(icon, iconTint) },
    modifier = modifier,
    paddingValues = paddingValues,
    borderColor = borderColor,
    backgroundKind = MessageBackground.DefaultFill,
    shape = shape,
    verticalAlignment = verticalAlignment,
    content = content,
  )
}

@Composable
fun MessageIcon(
  key: ImageKey,
  tint: Color,
  modifier: Modifier = Modifier,
  imageSize: Dp = 2.unit,
) {
  Icon(
    key = key,
    tint = tint,
    modifier = modifier,
    size = imageSize
  )
}
val DefaultInfoMessageAccent = CrystalPalette.Blues.primaryAccent
val DefaultWarningMessageAccent = CrystalPalette.Statuses.yellow
val DefaultErrorMessageAccent = CrystalPalette.Statuses.red

/**
 * Horizontal padding is 1.5 units and vertical padding is 1.75 units.
 */
val DefaultMessagePaddings = PaddingValues(1.5.unit, 1.75.unit)
val MessageTextVerticalInterval = 1.unit

val ActionsHorizontalInterval = 1.75.unit
val ActionsVerticalInterval = 0.75.unit
