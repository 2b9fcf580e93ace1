/*
 * Averages theme colors in linear sRGB, so that blends follow light intensity rather than
 * gamma-encoded values, and converts Compose colors to AWT colors. The background property applies
 * the averaging separately to the light and dark variants of three background colors.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import androidx.compose.ui.graphics.toArgb
import com.jetbrains.toolbox.ui.components.BackgroundColors
import org.jetbrains.crystal.ThemeColor

private fun averageInLinearSpace(colors: List<Color>): Color {
  var rLinear = 0f
  var gLinear = 0f
  var bLinear = 0f

  for (color in colors) {
    val linear = color.convert(ColorSpaces.LinearSrgb)
    rLinear += linear.red
    gLinear += linear.green
    bLinear += linear.blue
  }

  val count = colors.size
  // The alpha of the inputs is ignored, so the averaged color takes the default alpha of 1.
  val avgLinear = Color(
    red = rLinear / count,
    green = gLinear / count,
    blue = bLinear / count,
    colorSpace = ColorSpaces.LinearSrgb
  )

  return avgLinear.convert(ColorSpaces.Srgb)
}

// Average of the bottom and right background colors, computed separately for the light and dark variants
val BackgroundColors.defaultBackground: ThemeColor
  get() {
    val colors = listOf(bottom, rightLarge, rightSmall)
    val lightColors = colors.map { it.light }
    val darkColors = colors.map { it.dark }

    val light = averageInLinearSpace(lightColors)
    val dark = averageInLinearSpace(darkColors)

    return ThemeColor(light, dark)
  }

/**
 * Passing false as hasalpha makes the AWT color opaque, so the alpha byte of the ARGB value is
 * dropped.
 */
fun Color.toAwtColor(): java.awt.Color = java.awt.Color(toArgb(), false)
