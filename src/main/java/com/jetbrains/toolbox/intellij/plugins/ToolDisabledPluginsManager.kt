package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * The plugins disabled in an installed tool.
 */
interface ToolDisabledPluginsManager {
  suspend fun getDisabledPluginsIds(toolInstance: ToolInstance): List<PluginId>

  suspend fun saveDisabledPluginsIds(toolInstance: ToolInstance, disabledPluginsIds: List<PluginId>)

  suspend fun removeDisabledPluginsIds(toolInstance: ToolInstance)

  /**
   * Whether this manager handles the plugins of [toolInstance].
   */
  fun matches(toolInstance: ToolInstance): Boolean
}

/**
 * The disabled plugins of IntelliJ-based tools, kept in their disabled_plugins.txt.
 */
interface IntelliJDisabledPluginsManager : ToolDisabledPluginsManager
