/*
 * Draws the menu icon for an installed plugin, forwarding the caller's tooltip and tint unchanged.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.viewmodel.InstalledPluginViewState

internal class InstalledPluginMenuTooltipContent(
    private val i18n: I18n,
    private val plugin: InstalledPluginViewState
) {
    @Composable
    operator fun invoke(tooltip: String, iconTint: Color) {
        // The second argument comes from i18n.tr, which fills the {{pluginName}} placeholder with
        // plugin.name.
        MoreIcon(
            tooltip, i18n.tr("{{pluginName}} plugin menu", "pluginName" to plugin.name),
            iconTint
        )
    }
}
