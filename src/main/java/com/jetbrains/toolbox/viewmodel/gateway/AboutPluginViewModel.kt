/*
 * Builds the state of an about view for one plugin by combining three PluginManager flows
 * (installed plugins, installation progress and available updates) into a single
 * AboutPluginViewState for this plugin's id. It exposes that state as a StateFlow that starts
 * eagerly in the given scope. install and update launch the matching manager call in the same
 * scope, so their effects reach the view only through the flows that state observes.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.plugins.PluginDescription
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AboutPluginViewModel(
    private val id: PluginId,
    private val icon: Image,
    private val pluginDescription: PluginDescription,
    private val pluginManager: PluginManager,
    private val coroutineScope: CoroutineScope,
    builtIn: Boolean
) {

    /**
     * combine emits only after all three flows have emitted once. Until then the initial value
     * below applies: it reads the current values of the installed and progress flows and sets
     * update to null. For built-in plugins the version is always null, even when the id appears in
     * installedPlugins.
     */
    val state: StateFlow<AboutPluginViewState> =
        combine(pluginManager.installedPlugins, pluginManager.installationProgress,
            pluginManager.availablePluginUpdates
        ) { installedPlugins, installationProgress, availablePluginUpdates ->
            AboutPluginViewState(
                availablePlugin = AvailablePluginViewState(
                    id = id,
                    name = pluginDescription.name,
                    description = pluginDescription,
                    icon = icon,
                    bundled = builtIn,
                    actionProgress = installationProgress[id],
                    version = if (builtIn) null else installedPlugins[id]?.version
                ),
                alreadyInstalled = id in installedPlugins,
                update = availablePluginUpdates.firstOrNull { it.xmlId == id }
            )
        }.stateIn(
            coroutineScope,
            SharingStarted.Eagerly, AboutPluginViewState(
                availablePlugin = AvailablePluginViewState(
                    id = id,
                    name = pluginDescription.name,
                    description = pluginDescription,
                    icon = icon,
                    bundled = builtIn,
                    actionProgress = pluginManager.installationProgress.value[id],
                    version = if (builtIn) null else pluginManager.installedPlugins.value[id]?.version
                ),
                alreadyInstalled = id in pluginManager.installedPlugins.value,
                update = null
            )
        )

    /**
     * Returns before installation finishes, and this method sees no result or failure from the
     * call.
     */
    fun install() {
        coroutineScope.launch {
            pluginManager.install(id)
        }
    }

    /**
     * Works like install: it launches the manager call and returns without waiting for it.
     */
    fun update() {
        coroutineScope.launch {
            pluginManager.update(id)
        }
    }
}
