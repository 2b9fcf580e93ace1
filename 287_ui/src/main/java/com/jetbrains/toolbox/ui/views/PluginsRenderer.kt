/*
 * Renders the gateway plugins screen in two layouts: the wide one builds a plugin list model from
 * PluginViewManager for PluginsPage, and the regular one delegates to GatewayPluginsView.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.ui.views.wide.plugins.PluginsPage

class PluginsRenderer(private val pluginViewManager: PluginViewManager) :
    UiRenderer<Screen.GatewayPlugins> {

    @Composable
    override fun renderWide(data: Screen.GatewayPlugins) {
        val currentCoroutineScope = rememberComputationScope()
        // Keyed on the scope, so pluginsList runs once per scope rather than on every
        // recomposition.
        val model = remember(currentCoroutineScope) {
            pluginViewManager.pluginsList(currentCoroutineScope)
        }
        PluginsPage(model)
    }

    @Composable
    override fun render(data: Screen.GatewayPlugins) {
        GatewayPluginsView(data, pluginViewManager)
    }
}
