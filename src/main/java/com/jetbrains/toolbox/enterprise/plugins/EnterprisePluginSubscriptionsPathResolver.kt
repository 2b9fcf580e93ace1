package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * The file in which an installed tool keeps its plugin channel subscriptions
 * (tbe-plugin-subscriptions.json in its configuration directory); null when it can't be told.
 */
class EnterprisePluginSubscriptionsPathResolver(private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver) {
  suspend fun resolvePluginSubscriptionsPath(toolInstance: ToolInstance): Path? =
    intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(toolInstance)?.resolve("tbe-plugin-subscriptions.json")
}
