// Stands in for the Jewel UI library's theme (org.jetbrains.jewel.foundation.theme.JewelTheme): the colours its callers read, taken from the ambient Compose theme.
package org.jetbrains.jewel.foundation.theme

import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class TextColors(val normal: Color, val warning: Color)

class GlobalColors(val text: TextColors)

object JewelTheme {
  val globalColors: GlobalColors
    @Composable get() {
      return GlobalColors(TextColors(normal = LocalContentColor.current, warning = MaterialTheme.colors.error))
    }
}
