/*
 * Shows the icon registered for a media-type key through the crystal Icon composable, and draws
 * nothing when the key has no icon.
 */
package com.jetbrains.toolbox.ui.icons

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ui.rhizome.MediaTypeIconEntity
import org.jetbrains.crystal.Icon

@Composable
fun LanguageIcon(
  key: String,
  containerSize: Dp,
  iconSize: Dp,
  modifier: Modifier,
  tint: Color,
) {
  // If no icon is found for the key, the composable returns early and emits no layout.
  val imageData = MediaTypeIconEntity.findIcon(key) ?: return
  Icon(
    imageData,
    iconSize = iconSize,
    modifier = modifier,
    tint = tint,
    containerSize = containerSize,
  )
}
