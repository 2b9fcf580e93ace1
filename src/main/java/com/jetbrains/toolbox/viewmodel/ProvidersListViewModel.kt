/*
 * Maps the manager's provider list into one view state per provider, keeping its order. Each
 * entry's icon comes from the provider, or otherwise from the plugin whose id matches the provider
 * id.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.plugins.PluginId

class ProvidersListViewModel(
    devEnvironmentManager: DevEnvironmentManager,
    private val pluginManager: PluginManager,
) {
    /**
     * A new provider list yields a new mapped list of view states.
     */
    val state = devEnvironmentManager.providers
        .mapState { dpList -> dpList.map { createViewState(it) } }

    /**
     * Builds the view state for a [provider].
     */
    private fun createViewState(provider: DevEnvironmentProvider): ProvidersListViewState {
        // A provider with no icon and no matching plugin gets a null icon.
        val icon = provider.icon?.image ?: pluginManager[PluginId(provider.id.value)]?.icon

        return ProvidersListViewState(provider.id, provider.name, icon)
    }
}
