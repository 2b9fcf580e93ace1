// Stands in for the Jewel UI library's icon button style (org.jetbrains.jewel.ui.theme.iconButtonStyle): icons take the ambient content colour.
package org.jetbrains.jewel.ui.theme

import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.jetbrains.jewel.foundation.theme.JewelTheme

class IconButtonColors(val foreground: Color)

class IconButtonStyle(val colors: IconButtonColors)

val JewelTheme.iconButtonStyle: IconButtonStyle
  @Composable get() = IconButtonStyle(IconButtonColors(foreground = LocalContentColor.current))
