/*
 * Builds one observable state for a plugin list screen by combining four flows from the plugin
 * manager, and passes user actions back to that manager. Each action launches a coroutine in the
 * given scope and returns at once, so its outcome reaches the screen only when the manager's flows
 * change and state is recombined. Any exception from an action goes to the scope, not to the
 * caller.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.gateway.BuiltinPlugin
import com.jetbrains.toolbox.platform.plugins.InstalledPlugin
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.PluginManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PluginsListViewModel(
    private val pluginManager: PluginManager,
    private val coroutineScope: CoroutineScope,
) {
    fun install(id: PluginId) {
        coroutineScope.launch {
            pluginManager.install(id)
        }
    }

    fun uninstall(id: PluginId) {
        coroutineScope.launch {
            pluginManager.uninstall(id)
        }
    }

    fun update(id: PluginId) {
        coroutineScope.launch {
            pluginManager.update(id)
        }
    }

    fun updateAll() {
        coroutineScope.launch {
            // Uses the list of updates as it is when the coroutine starts and applies them one
            // after another; updates listed later are not included.
            pluginManager.availableUpdatesForAlreadyInstalledPlugins.value.forEach {
                pluginManager.update(it.xmlId)
            }
        }
    }

    val state: StateFlow<PluginsListViewState> = combineStates(
        pluginManager.availablePluginsForInstallation,
        pluginManager.alreadyInstalledPlugins,
        pluginManager.availableUpdatesForAlreadyInstalledPlugins,
        pluginManager.installationProgress,
    ) { availablePlugins, installedPlugins, installedPluginUpdates, installationProgressMap ->
        var updateReadyToApply = false

        // Each entry pairs a plugin id with its installed plugin, so each installed plugin becomes
        // one view entry.
        val installed = installedPlugins.map { (pluginId, plugin) ->
            val update = installedPluginUpdates.firstOrNull { it.xmlId == pluginId }
            // A null value means no installation action is running for this plugin.
            val installationProgress = installationProgressMap[pluginId]
            // An update counts as ready only while no installation action is running for the plugin
            if (update != null && installationProgress == null) {
                updateReadyToApply = true
            }

            // Builtin plugins count as bundled.
            val isBundled = when (plugin) {
                is InstalledPlugin.Builtin -> true
                is InstalledPlugin.Gateway -> false
            }
            InstalledPluginViewState(
                pluginId,
                plugin.name,
                plugin.version,
                plugin.icon,
                isBundled,
                installationProgress,
                update
            )
        }

        // Reads progress from the same map, so a plugin that is both installed and available shows
        // the same progress in both lists.
        val available = availablePlugins.map { plugin ->
            AvailablePluginViewState(
                plugin.xmlId,
                plugin.name,
                plugin.description,
                plugin.icon,
                plugin is BuiltinPlugin,
                installationProgressMap[plugin.xmlId]
            )
        }

        // The flag is true if any one plugin qualifies: with two updates and one of them
        // installing, it stays true.
        PluginsListViewState(
            installed,
            available,
            updateReadyToApply
        )
    }
}
