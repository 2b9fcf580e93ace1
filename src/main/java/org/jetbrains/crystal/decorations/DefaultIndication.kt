/*
 * Builds the default press, hover and focus indication from a theme color and a corner radius. The
 * factory is reused while both inputs stay the same.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * Remembers an indication that fills the element with [backgroundColor] while it is pressed, hovered or focused.
 */
@Composable
fun rememberDefaultIndication(
    cornerRadius: Dp = DefaultIndicationCornerRadius,
    backgroundColor: ThemeColor = DefaultIndicationColor
): DefaultIndicationFactory {
    // The theme color is resolved to a concrete Color during composition. It is then a remember
    // key, so a theme change builds a new factory.
    val currentBackgroundColor = backgroundColor.current
    return remember(currentBackgroundColor, cornerRadius) {
        DefaultIndicationFactory(currentBackgroundColor, cornerRadius)
    }
}

/**
 * The defaults are the palette's general hover color and a corner radius of 0.5.unit.
 */
val DefaultIndicationColor = CrystalPalette.General.hover
val DefaultIndicationCornerRadius = 0.5.unit
