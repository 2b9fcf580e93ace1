package com.jetbrains.toolbox.ui.components

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Card action sizes and tints; ContainerSize exceeds Size by one unit.
 */
object CardActionDefaults {
    val Size = 2.unit
    val ContainerSize = 3.unit
    val ActiveTint = CrystalPalette.General.primaryIcon
    val IdleTint = CrystalPalette.General.tertiaryIcon
}
