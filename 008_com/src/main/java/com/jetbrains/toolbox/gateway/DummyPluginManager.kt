package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.feed.Plugin
import com.jetbrains.toolbox.feed.PluginId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Reports nothing installed or available; get always returns null, and install and uninstall
 * return without doing anything.
 */
internal class DummyPluginManager : PluginManager {
  override val alreadyInstalledPlugins: StateFlow<Map<PluginId, InstalledPlugin>> = MutableStateFlow(emptyMap())
  override val availablePlugins: StateFlow<List<Plugin>> = MutableStateFlow(emptyList())

  override fun get(id: PluginId): InstalledPlugin? = null

  override suspend fun install(id: PluginId) {
  }

  override suspend fun uninstall(id: PluginId) {
  }
}
