/*
 * Implements PluginManager with fixed empty state, so code that needs a PluginManager can run with
 * no plugins at all. Nothing in the class changes its state, and awaitInitialLoading returns at
 * once.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.platform.plugins.InstalledPlugin
import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.platform.plugins.ToolboxPlugin
import com.jetbrains.toolbox.platform.plugins.marketplace.MarketplacePlugin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf
import java.nio.file.Path as NioPath

/**
 * Reports nothing installed or available; get always returns null, and install and uninstall
 * return without doing anything.
 */
internal class DummyPluginManager : PluginManager {
  /**
   * Collectors of these state flows get the empty map at once. The declared StateFlow type offers
   * no setter, and nothing here sets a new value.
   */
  override val installedPlugins: StateFlow<Map<PluginId, InstalledPlugin>> = MutableStateFlow(emptyMap())
  override val installationProgress: StateFlow<Map<PluginId, ActionProgress>> = MutableStateFlow(emptyMap())
  /**
   * flowOf emits one empty list and then completes, unlike the two state flows above.
   */
  override val availablePluginUpdates: Flow<List<MarketplacePluginUpdate>> = flowOf(emptyList())
  override val availablePluginsForInstallation: Flow<List<ToolboxPlugin>> = flowOf(emptyList())

  override suspend fun awaitInitialLoading() {
  }

  override fun currentAvailablePluginsForInstallation(): List<MarketplacePlugin> = emptyList()

  override fun get(id: PluginId): InstalledPlugin? = null

  override suspend fun install(pluginXmlId: PluginId) {
  }

  /**
   * The directory is ignored and no files are read.
   */
  override suspend fun install(directory: NioPath) {
  }

  /**
   * Update and reload are no-ops as well.
   */
  override suspend fun update(pluginXmlId: PluginId) {
  }

  override suspend fun reload(id: PluginId) {
  }

  override suspend fun uninstall(id: PluginId) {
  }
}
