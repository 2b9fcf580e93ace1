package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.PluginManager
import name.kropp.kotlinx.gettext.I18n
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.image.ImageType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * The providers the header's selector lists: each with its icon, whether its plugin is bundled and
 * whether the marketplace offers an update for that plugin.
 */
class ProviderSelectorViewModel(
    devEnvironmentManager: DevEnvironmentManager,
    pluginManager: PluginManager,
    i18n: StateFlow<I18n>,
    coroutineScope: CoroutineScope,
) {
    val state: StateFlow<List<ProviderSelectorViewState>> = combine(
        devEnvironmentManager.providers,
        pluginManager.installedPlugins,
        pluginManager.availablePluginUpdates,
    ) { providers, installed, updates ->
        providers.map { provider ->
            val pluginId = PluginId(provider.id.value)
            ProviderSelectorViewState(
                id = provider.id,
                name = provider.name,
                icon = provider.icon?.readImageData(false)?.let { ImageData(it.bytes, ImageType.valueOf(it.type.name)) },
                updateAvailable = updates.any { it.xmlId == pluginId },
                // The local provider is the program's own, not a plugin's.
                isBundled = provider.id == DevEnvironmentProviderId.local || installed[pluginId]?.builtin == true,
            )
        }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())
}
