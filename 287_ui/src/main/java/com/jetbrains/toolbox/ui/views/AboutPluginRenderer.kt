/*
 * Renders the about-plugin screen in a normal and a wide layout, each looking up a view model by
 * the screen's plugin id and emitting NavigateBackEffect instead of content when none is found.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.navigation.NavigateBackEffect
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.wide.plugins.AboutPluginPage

class AboutPluginRenderer(private val pluginViewManager: PluginViewManager) :
    UiRenderer<Screen.GatewayAboutPlugin> {
    @Composable
    override fun render(data: Screen.GatewayAboutPlugin) {
        val vm = pluginViewManager.aboutPlugin(data.pluginId)
        if (vm == null) {
            NavigateBackEffect()
        } else {
            AboutPluginView(data, vm)
        }
    }

    @Composable
    override fun renderWide(data: Screen.GatewayAboutPlugin) {
        val vm = pluginViewManager.aboutPlugin(data.pluginId)
        if (vm == null) {
            NavigateBackEffect()
        } else {
            // Unlike the normal layout, the wide page receives only the view model, not the screen
            // data.
            AboutPluginPage(vm)
        }
    }
}
