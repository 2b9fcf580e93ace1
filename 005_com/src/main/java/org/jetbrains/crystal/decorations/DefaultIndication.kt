/*
 * Supplies a default indication color and corner radius, plus a composable that builds a
 * DefaultIndicationFactory from them and reuses it across recompositions.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

val DefaultIndicationColor = CrystalPalette.General.hover
val DefaultIndicationCornerRadius: Dp = .5.unit

@Composable
fun rememberDefaultIndication(
    cornerRadius: Dp = DefaultIndicationCornerRadius,
    backgroundColor: ThemeColor = DefaultIndicationColor
): DefaultIndicationFactory {
    val currentBackgroundColor = backgroundColor.current
    // Keyed on the resolved color, not the ThemeColor itself, so a theme change that alters the
    // current color rebuilds the factory.
    return remember(currentBackgroundColor, cornerRadius) {
        DefaultIndicationFactory(backgroundColor = currentBackgroundColor, cornerRadius = cornerRadius)
    }
}
