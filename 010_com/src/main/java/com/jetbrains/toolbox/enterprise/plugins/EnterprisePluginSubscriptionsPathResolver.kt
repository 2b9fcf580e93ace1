package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * The file in which an installed tool keeps its plugin channel subscriptions; null when it can't be
 * told.
 */
interface EnterprisePluginSubscriptionsPathResolver {
  suspend fun resolvePluginSubscriptionsPath(toolInstance: ToolInstance): Path?
}
