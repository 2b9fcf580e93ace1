package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.platform.plugins.InstalledPlugin
import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.platform.plugins.ToolboxPlugin
import com.jetbrains.toolbox.platform.plugins.marketplace.MarketplacePlugin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import java.nio.file.Path as NioPath

/**
 * The Toolbox plugins: those installed (built-in and from the plugins folder), those the marketplace
 * offers, and their installation, update, reload and removal.
 */
interface PluginManager {
    val installedPlugins: StateFlow<Map<PluginId, InstalledPlugin>>

    val installationProgress: StateFlow<Map<PluginId, ActionProgress>>

    /** Returns once the plugins present at start have been loaded. */
    suspend fun awaitInitialLoading()

    val availablePluginUpdates: Flow<List<MarketplacePluginUpdate>>

    val availablePluginsForInstallation: Flow<List<ToolboxPlugin>>

    fun currentAvailablePluginsForInstallation(): List<MarketplacePlugin>

    operator fun get(id: PluginId): InstalledPlugin?

    suspend fun install(pluginXmlId: PluginId)

    suspend fun install(directory: NioPath)

    suspend fun update(pluginXmlId: PluginId)

    suspend fun reload(id: PluginId)

    suspend fun uninstall(id: PluginId)
}
