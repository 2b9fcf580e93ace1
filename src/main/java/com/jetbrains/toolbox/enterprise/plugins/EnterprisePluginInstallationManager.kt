package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.model.ToolInstance
import okhttp3.HttpUrl

/**
 * installPlugin suspends, so callers must run it in a coroutine; it returns a ToolInstance.
 */
interface EnterprisePluginInstallationManager {
  /**
   * Download and installs the plugin [pluginId] from the specified [pluginUrl].
   */
  suspend fun installPlugin(toolInstance: ToolInstance,
                            pluginUrl: HttpUrl,
                            pluginId: PluginId,
                            pluginVersion: BuildNumber?,
                            pluginChannel: EnterprisePluginChannel?,
                            pluginSource: EnterprisePluginSource?): ToolInstance
}
