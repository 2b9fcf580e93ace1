/*
 * Shows ValidationErrorContent in a centered box, fading it in and out with visible and wrapping
 * it in a tooltip that carries the message.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

/**
 * Shows a validation error message in a tooltip that fades in and out with [visible].
 */

@Composable
fun ValidationError(
  visible: Boolean,
  message: String,
  modifier: Modifier = Modifier,
  iconSize: Dp = 2.unit,
  boxSize: Dp = Dp.Unspecified
) {
  // With the default Dp.Unspecified, size sets no fixed size, so the box fits its content.
  Box(modifier = modifier.size(boxSize), contentAlignment = Alignment.Center) {
    FastFadeInOut(visible = visible) {
      // The tooltip text is body1 recoloured with the theme's onError color.
      TooltipArea(
        message,
        textStyle = MaterialTheme.typography.body1.copy(color = MaterialTheme.colors.onError)
      ) {
        // A fresh Modifier is used because the caller's modifier already went to the outer box.
        ValidationErrorContent(iconSize, boxSize, Modifier)
      }
    }
  }
}
