/*
 * Builds plugin view models from a plugin manager and a marketplace provider, and gives each one
 * the long-lived coroutine scope received at construction. The plugin list also gets the caller's
 * UI scope. Plugin details are looked up first among installed plugins and then among plugins
 * available for installation.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.platform.plugins.InstalledPlugin
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.platform.plugins.ToolboxPlugin
import com.jetbrains.toolbox.platform.plugins.marketplace.MarketplacePluginsProvider
import com.jetbrains.toolbox.viewmodel.PluginsListViewModel
import com.jetbrains.toolbox.viewmodel.gateway.AboutPluginViewModel
import kotlinx.coroutines.CoroutineScope

class PluginViewManagerImpl(
    private val pluginManager: PluginManager,
    private val marketplacePluginsProvider: MarketplacePluginsProvider,
    private val coroutineScope: CoroutineScope,
) : PluginViewManager {
    /**
     * Creates a new view model on every call. The constructor's scope becomes the global scope and
     * the argument becomes the visible UI scope.
     */
    override fun pluginsList(uiScope: CoroutineScope) =
        PluginsListViewModel(
            pluginManager = pluginManager,
            marketplacePluginsProvider = marketplacePluginsProvider,
            globalScope = coroutineScope,
            visibleUiScope = uiScope
        )

    override fun aboutPlugin(pluginId: PluginId): AboutPluginViewModel? {
        // Installed plugins take precedence, so a plugin that is both installed and available is
        // shown from its installed data.
        pluginManager.installedPlugins.value[pluginId]?.let {
            return fromInstalledPlugin(it)
        }
        // Falls back to a linear search of the currently available plugins by xmlId. Returns null
        // when neither source has the id.
        return pluginManager.currentAvailablePluginsForInstallation().find { it.xmlId == pluginId }?.let {
            fromAvailablePlugin(it)
        }
    }

    /**
     * The two builders differ only in the source type. The built-in flag is read as builtin on
     * installed plugins and as builtIn on available ones.
     */
    private fun fromInstalledPlugin(plugin: InstalledPlugin) =
        AboutPluginViewModel(plugin.xmlId, plugin.icon,
            plugin.description,
            pluginManager, coroutineScope, plugin.builtin
        )
        private fun fromAvailablePlugin(plugin: ToolboxPlugin) =
        AboutPluginViewModel(plugin.xmlId, plugin.icon,
            plugin.description,
            pluginManager, coroutineScope, plugin.builtIn
        )
}
