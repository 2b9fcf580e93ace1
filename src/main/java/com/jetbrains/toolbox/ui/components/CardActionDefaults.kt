/*
 * Holds shared sizes and tints for card actions: size 2 units inside a 3-unit container, with
 * primary or tertiary icon tint.
 */
package com.jetbrains.toolbox.ui.components

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

object CardActionDefaults {
    val size = 2.unit
    val containerSize = 3.unit
    val activeTint = CrystalPalette.General.primaryIcon
    val idleTint = CrystalPalette.General.tertiaryIcon
}
