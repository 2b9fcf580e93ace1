package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.platform.plugins.PluginId

/** Gives each plugin its own settings store. */
interface PluginsSettingsProvider {
  fun forPlugin(pluginId: PluginId): PluginSettingsStore
}
