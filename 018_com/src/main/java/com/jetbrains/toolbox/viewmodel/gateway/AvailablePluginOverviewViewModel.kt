/*
 * Builds the view state for one plugin's overview from the plugin manager's flows and lets the
 * view start installing it. The mapping lambda rebuilds the state from the installed-plugin map
 * and progress map each time it runs. install only launches the manager's call in the supplied
 * scope, so its outcome shows up through state rather than a return value.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.gateway.AvailablePlugin
import com.jetbrains.toolbox.gateway.BuiltinPlugin
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AvailablePluginOverviewViewModel(
    private val plugin: AvailablePlugin,
    private val pluginManager: PluginManager,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * Progress is looked up by xmlId, so it is null when the map has no entry for this plugin.
     */
    val state: StateFlow<AvailablePluginOverviewViewState> = combineStates(
        pluginManager.availablePluginsForInstallation,
        pluginManager.alreadyInstalledPlugins,
        pluginManager.installationProgress
    ) { availablePlugins, installedPlugins, progresses ->
        AvailablePluginOverviewViewState(
            AvailablePluginViewState(
                plugin.xmlId,
                plugin.name,
                plugin.description,
                plugin.icon,
                plugin is BuiltinPlugin,
                progresses[plugin.xmlId]
            ),
            installedPlugins.containsKey(plugin.xmlId)
        )

    }

    fun install() {
        // Returns at once; any failure is left to coroutineScope's handling.
        coroutineScope.launch {
            pluginManager.install(plugin.xmlId)
        }
    }
}
