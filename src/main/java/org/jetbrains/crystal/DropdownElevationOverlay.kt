/*
 * Elevation overlay that ignores both color and elevation and always returns transparent, so
 * dropdowns get no elevation tint.
 */
package org.jetbrains.crystal

import androidx.compose.material.ElevationOverlay
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal object DropdownElevationOverlay: ElevationOverlay {
    @Composable
    override fun apply(color: Color, elevation: Dp): Color = Color.Transparent
}
