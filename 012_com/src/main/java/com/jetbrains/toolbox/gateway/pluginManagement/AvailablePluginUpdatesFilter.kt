/*
 * Filters marketplace updates down to those that apply to installed plugins the policy allows and
 * that are newer than the installed version, after the initial plugin load finishes.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.plugins.InstalledPlugin
import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.platform.plugins.PluginPreventionPolicy
import com.jetbrains.toolbox.platform.plugins.marketplace.prevents
import org.tinylog.kotlin.Logger

internal suspend fun PluginManagerImpl.filterAvailablePluginUpdates(
    pluginsWithAvailableUpdates: List<MarketplacePluginUpdate>,
    installedPlugins: Map<PluginId, InstalledPlugin>,
    policy: PluginPreventionPolicy,
): List<MarketplacePluginUpdate> {
    // Delay updates checks until plugin loading is finished
    initialPluginLoadingJob.join()
    val availablePluginUpdates = pluginsWithAvailableUpdates.filter { update ->
        val installedPlugin = installedPlugins[update.xmlId] ?: return@filter false
        // A prevented plugin gets no update even when a newer version exists.
        if (policy.prevents(installedPlugin)) return@filter false
        val updateVersion = BuildNumber(update.version)
        // Only strictly newer versions pass; an update whose BuildNumber compares equal to the
        // installed version is dropped.
        updateVersion.compareTo(installedPlugin.version) > 0
    }
    Logger.debug { "availablePluginUpdates: Loaded ${availablePluginUpdates.size} updates" }
    return availablePluginUpdates
}
