/*
 * Draws a warning icon, tinted with the palette's yellow status colour, inside a tooltip area that
 * shows the caller's text.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Callers choose only the tooltip text; the icon and its colour are fixed.
 */
@Composable
fun EnterpriseAuthenticationWarningTooltip(tooltipText: String) {
    // Only the warning icon is drawn here; the text shows on hover.
    TooltipArea(tooltipText) {
        Icon(GenericImageKeys.Warning, tint = CrystalPalette.Statuses.yellow.current)
    }

}
