/*
 * Holds the default indication color and a composable factory that remembers an indication across
 * recompositions.
 */
@file:JvmName("ItemIndicationKt")

package org.jetbrains.crystal.decorations

import androidx.compose.foundation.Indication
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * The default indication uses the palette's general hover color.
 */
val DefaultBackgroundColor = CrystalPalette.General.hover


/**
 * A new object is made only when the radius or color argument changes; otherwise the same
 * indication is returned.
 */
@Composable
fun rememberItemIndication(
    cornerRadius: Dp = DefaultIndicationCornerRadius,
    backgroundColor: ThemeColor = DefaultBackgroundColor,
): Indication = remember(cornerRadius, backgroundColor) {
    ItemIndication(backgroundColor, cornerRadius)
}
