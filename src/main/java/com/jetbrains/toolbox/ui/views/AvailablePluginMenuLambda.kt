/*
 * Draws the menu's more icon for an available plugin; the instance is called like a composable
 * function with a tooltip and tint.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState

private class AvailablePluginMenuLambda(
    private val i18n: I18n,
    private val plugin: AvailablePluginViewState
) {

    @Composable
    operator fun invoke(tooltip: String, iconTint: Color) {
        // The second argument is the translated label, with the plugin's name put in place of
        // {{pluginName}}.
        MoreIcon(
            tooltip,
            i18n.tr("{{pluginName}} plugin menu", "pluginName" to plugin.name),
            iconTint
        )
    }
}
