/*
 * Renders the plugins screen in two layouts. The wide layout builds a plugin-list view model for
 * PluginsPage, while the standard layout passes the screen data and manager directly to
 * GatewayPluginsView.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.ui.views.wide.plugins.PluginsPage

class PluginsRenderer(private val pluginViewManager: PluginViewManager) : UiRenderer<Screen.GatewayPlugins> {

    @Composable
    override fun renderWide(data: Screen.GatewayPlugins) {
        val term = rememberComputationScope()
        // Keyed on term, so the view model is rebuilt only when the computation scope instance
        // changes, not on each recomposition.
        val viewModel = remember(term) { pluginViewManager.pluginsList(term) }
        PluginsPage(viewModel)
    }

    @Composable
    override fun render(data: Screen.GatewayPlugins) {
        GatewayPluginsView(data, pluginViewManager)
    }
}
