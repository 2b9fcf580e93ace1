package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * The channel a plugin of an installed tool was subscribed to; null when it has none.
 */
interface EnterprisePluginChannelDetector {
  suspend fun detectPluginChannel(toolInstance: ToolInstance, pluginId: PluginId): EnterprisePluginChannel?
}
