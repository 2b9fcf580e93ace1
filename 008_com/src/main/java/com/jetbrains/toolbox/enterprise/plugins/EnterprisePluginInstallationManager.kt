package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.tools.model.ToolInstance
import okhttp3.HttpUrl

/**
 * installPlugin_woFK_WA suspends, so callers must run it in a coroutine; it returns a
 * ToolInstance.
 */
interface EnterprisePluginInstallationManager {
  /**
   * Download and installs the plugin from the specified [url].
   * If [eTag] is specified, then a plugin will be downloaded only if the target file has changed.
   */
  suspend fun installPlugin_woFK_WA(toolInstance: ToolInstance,
                                    url: HttpUrl,
                                    authorizationToken: String,
                                    eTag: String?): ToolInstance
}
