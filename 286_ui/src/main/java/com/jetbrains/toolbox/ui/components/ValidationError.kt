/*
 * Draws a red error icon centred in a box and fades it in or out with the visible flag, showing
 * message in red body text as a tooltip on hover. The same boxSize goes to both the outer Box and
 * the Icon, so the container and the icon's own box match; iconSize sets only the drawn glyph.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun ValidationError(visible: Boolean, message: String, modifier: Modifier = Modifier, iconSize: Dp = 2.unit, boxSize : Dp = Dp.Unspecified) {
    Box(
        modifier = modifier.size(boxSize),
        contentAlignment = Alignment.Center,
    ) {
        // Only the content receives visible; the Box itself is always composed, so a fixed boxSize
        // keeps its space reserved even while the icon is hidden.
        FastFadeInOut(visible = visible) {
            TooltipArea(
                tooltip = message,
                tooltipTextStyle = MaterialTheme.typography.body1.copy(CrystalPalette.Statuses.redText.current)
            ) {
                Icon(
                    name = GenericImageKeys.error,
                    modifier = Modifier,
                    color = CrystalPalette.Statuses.red.current,
                size = iconSize,
                boxSize = boxSize)
            }
        }
    }
}
