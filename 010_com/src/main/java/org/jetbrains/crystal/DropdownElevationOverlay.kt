/*
 * Supplies an elevation overlay that returns transparent for every color and elevation, so
 * surfaces get no elevation tint.
 */
package org.jetbrains.crystal

import androidx.compose.material.ElevationOverlay
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal object DropdownElevationOverlay : ElevationOverlay {
    @Composable
    override fun apply(color: Color, elevation: Dp) = Color.Transparent
}
