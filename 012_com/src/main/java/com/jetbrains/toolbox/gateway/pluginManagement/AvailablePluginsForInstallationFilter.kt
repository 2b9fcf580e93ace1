/*
 * Builds the list offered for installation: marketplace plugins plus built-in ones, minus any
 * already installed or prevented by policy, once initial loading completes.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.platform.plugins.InstalledPlugin
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.platform.plugins.PluginPreventionPolicy
import com.jetbrains.toolbox.platform.plugins.ToolboxPlugin
import com.jetbrains.toolbox.platform.plugins.marketplace.MarketplacePlugin
import com.jetbrains.toolbox.platform.plugins.marketplace.prevents
import org.tinylog.kotlin.Logger

internal suspend fun PluginManagerImpl.filterAvailablePluginsForInstallation(
    installedPlugins: Map<PluginId, InstalledPlugin>,
    fullPluginList: List<MarketplacePlugin>,
    policy: PluginPreventionPolicy,
): List<ToolboxPlugin> {
    // Wait until initial plugin loading is finished
    initialPluginLoadingJob.join()
    // Concatenation does not remove duplicates, so a plugin in both the marketplace list and the
    // built-ins appears twice unless a filter removes it.
    val plugins = (fullPluginList + availableBuiltInPlugins)
        .filterNot { installedPlugins.containsKey(it.xmlId) }
        .filterNot { policy.prevents(it) }
    Logger.debug("availablePluginsForInstallation: Loaded ${plugins.size} plugins")
    return plugins
}
