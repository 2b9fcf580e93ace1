/*
 * Builds the observable state for one plugin's about screen and lets that screen start installing
 * it. The state comes from the plugin manager's installed-plugins map and its
 * installation-progress map, both looked up by this plugin's id. The state is started eagerly in
 * the given scope. Its initial value is read from the two flows' current values, so the first
 * snapshot already matches them. install only starts the work; progress and installed status come
 * back through the manager's flows into state.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.platform.plugins.PluginDescription
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.platform.image.internal.Image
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
     * Either source flow emitting rebuilds the whole state. progress is this id's entry, or null
     * when the map has no entry for it (for example {otherId: p} gives null). isInstalled checks
     * only that the key is present.
     */
    val state: StateFlow<AboutPluginViewState> = combine(
        pluginManager.alreadyInstalledPlugins,
        pluginManager.installationProgress
    ) { installedPlugins, progresses ->
        AboutPluginViewState(
            plugin = AvailablePluginViewState(
                id = id,
                name = pluginDescription.name,
                description = pluginDescription,
                icon = icon,
                isBuiltIn = builtIn,
                progress = progresses[id]
            ),
            isInstalled = installedPlugins.containsKey(id)
        )
    }.stateIn(
        coroutineScope,
        SharingStarted.Eagerly,
        AboutPluginViewState(
            plugin = AvailablePluginViewState(
                id = id,
                name = pluginDescription.name,
                description = pluginDescription,
                icon = icon,
                isBuiltIn = builtIn,
                progress = pluginManager.installationProgress.value[id]
            ),
            isInstalled = pluginManager.alreadyInstalledPlugins.value.containsKey(id)
        )
    )

    fun install() {
        // The call returns before installation finishes, and callers follow the result through
        // state.
        coroutineScope.launch {
            pluginManager.install(id)
        }
    }
}
