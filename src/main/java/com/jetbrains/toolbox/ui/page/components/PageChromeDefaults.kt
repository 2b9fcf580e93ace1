/*
 * Collects shared layout constants in the crystal geometry unit: content padding on all sides, a
 * content gap, a maximum width and a corner shape.
 */
package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp

import org.jetbrains.crystal.geometry.unit

import org.jetbrains.crystal.IslandShape as islandShape

object PageChromeDefaults {
    val contentPadding: PaddingValues = PaddingValues(3.unit)
    val contentGap: Dp = 2.unit
    val maxContentWidth: Dp = 117.25.unit
    val shape: RoundedCornerShape = islandShape
}
