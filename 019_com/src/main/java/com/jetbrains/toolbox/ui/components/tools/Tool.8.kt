/*
 * Draws one notice for an installed tool as a warning or error icon beside its message, with the
 * notice's tooltip shown on hover. The notice level picks both the icon and its status tint.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.Notice
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun ToolNotice(notice: Notice) {
    // Neither when has an else branch, so a new Notice.Level will not compile until it is mapped
    // here and below.
    val icon = when(notice.level) {
        Notice.Level.Warning -> GenericImageKeys.warning
        Notice.Level.Error -> GenericImageKeys.error
    }
    val tintColor = when(notice.level) {
        Notice.Level.Warning -> CrystalPalette.Statuses.yellow.current
        Notice.Level.Error -> CrystalPalette.Statuses.red.current
    }

    TooltipArea(tooltip = notice.tooltip) {
        // Top alignment keeps the icon level with the first line when the message wraps.
        Row(verticalAlignment = Alignment.Top) {
            Icon(icon, size = 1.75.unit, tint = tintColor)
            Spacer(Modifier.width(0.5.unit))
            SecondaryText(notice.message)
        }
    }
}
