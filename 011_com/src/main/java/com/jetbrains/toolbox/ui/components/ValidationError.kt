/*
 * Shows a red error icon whose tooltip gives the message, inside a box that stays in the layout
 * while the visibility flag is passed to FastFadeInOut.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.error
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun ValidationError(
    visible: Boolean,
    message: String,
    modifier: Modifier = Modifier,
    iconSize: Dp = 2.unit,
    boxSize: Dp = Dp.Unspecified
) {
    // The Box sits outside the visibility wrapper, so a given boxSize keeps its space reserved
    // even when visible is false.
    Box(modifier = modifier.size(boxSize), contentAlignment = Alignment.Center) {
        FastFadeInOut(visible = visible) {
            // The tooltip text reuses body1 recolored to the same status red as the icon.
            TooltipArea(message, style = MaterialTheme.typography.body1.copy(color = CrystalPalette.Statuses.red.current)) {
                Icon(
                    Gateway.error,
                    Modifier,
                    size = iconSize,
                    spanSize = boxSize,
                    iconColor = CrystalPalette.Statuses.red.current
                )
            }
        }
    }
}
