package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.plugins.PluginId
import okio.Path

/** Gives each plugin its own data directory. */
interface PluginDataDirectoryProvider {
  fun forPlugin(pluginId: PluginId): Path
}
