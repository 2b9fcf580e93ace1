/*
 * Builds the plugin list screen's state by merging five flows from the plugin manager and
 * marketplace provider into one StateFlow, and forwards install, uninstall and update requests to
 * the plugin manager. The state is shared in visibleUiScope, while actions launch in globalScope,
 * so their lifetime follows that scope rather than the visible UI's.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.platform.plugins.marketplace.MarketplacePluginsProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PluginsListViewModel(
    private val pluginManager: PluginManager,
    private val marketplacePluginsProvider: MarketplacePluginsProvider,
    private val globalScope: CoroutineScope,
    private val visibleUiScope: CoroutineScope
) {

    /**
     * Any emission from the five sources rebuilds the whole state. SharingStarted.Lazily starts
     * collecting at the first subscriber and keeps collecting while visibleUiScope lives. Until
     * the first combined value arrives, subscribers see loading with empty lists.
     */
    val state: StateFlow<PluginsListViewState> = combine(
        pluginManager.availablePluginsForInstallation,
        pluginManager.installedPlugins,
        pluginManager.installationProgress,
        pluginManager.availablePluginUpdates,
        marketplacePluginsProvider.isLoading,
    ) { available, installed, progresses, updates, isLoading ->
        // True when an installed plugin has an update and no action is running for it
        val updatesReadyToApply = installed.any { installedPlugin ->
            updates.any { availablePlugin ->
                availablePlugin.xmlId == installedPlugin.value.xmlId &&
                        progresses[installedPlugin.key] == null
            }
        }
        PluginsListViewState(
            isLoading = isLoading,
            installed = installed.map { (id, plugin) ->
                InstalledPluginViewState(
                    id,
                    plugin.name,
                    plugin.version,
                    plugin.icon,
                    plugin.builtin,
                    plugin.description.organization.name,
                    actionProgress = progresses[id],
                    updates.firstOrNull { it.xmlId == plugin.xmlId }
                )
            },
            available = available.map {
                AvailablePluginViewState(
                    it.xmlId,
                    it.name,
                    it.description,
                    it.icon,
                    it.builtIn,
                    progresses[it.xmlId]
                )
            },
            updatesReadyToApply
        )
    }.stateIn(
        visibleUiScope,
        SharingStarted.Lazily,
        PluginsListViewState(true, emptyList(), emptyList(), false),
    )

    fun install(id: PluginId) {
        globalScope.launch {
            pluginManager.install(id)
        }
    }

    fun uninstall(id: PluginId) {
        globalScope.launch {
            pluginManager.uninstall(id)
        }
    }

    fun update(id: PluginId) {
        globalScope.launch {
            pluginManager.update(id)
        }
    }

    /**
     * Reads one snapshot of the installed map, then calls update for every installed plugin one
     * after another in a single coroutine, whether or not an update is listed.
     */
    fun updateAll() {
        globalScope.launch {
            pluginManager.installedPlugins.value.entries.forEach {
                pluginManager.update(it.key)
            }
        }
    }
}
