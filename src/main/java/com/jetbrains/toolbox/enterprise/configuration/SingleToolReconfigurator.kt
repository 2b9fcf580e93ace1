package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import okio.Path

/**
 * Applies the organization's settings to the tools of one kind (IntelliJ-like IDEs, VS Code-like
 * editors, ...).
 */
interface SingleToolReconfigurator {
  /**
   * Whether the tool can't be launched while it is reconfigured.
   */
  val isLaunchProhibited: Boolean
    get() = true

  fun isToolSupported(appTypeAndBuild: AppTypeAndBuild, toolInstance: ToolInstance): Boolean

  /**
   * The configurator that applies [options] to a tool configured for the first time; null when
   * there is nothing to apply.
   */
  suspend fun createFirstTimeConfigurator(toolInstance: ToolInstance, options: ToolV2, configPath: Path): ToolReconfigurator?

  /**
   * Prepares the tool of [channel] before its settings are applied; nothing to prepare by default.
   */
  suspend fun preconfigure(toolInstance: ToolInstance, channel: ChannelId, options: ToolV2, toolManager: ToolManager) {}

  /**
   * Applies [options] to the installed tool of [channelId]; nothing to apply by default.
   */
  suspend fun reconfigure(toolInstance: ToolInstance, channelId: ChannelId, options: ToolV2, configPath: Path, toolManager: ToolManager) {}

  /**
   * Applies [options] when they differ from what the tool has; by default they are applied.
   */
  suspend fun reconfigureIfNeeded(toolInstance: ToolInstance, channelId: ChannelId, options: ToolV2, configPath: Path, toolManager: ToolManager) =
    reconfigure(toolInstance, channelId, options, configPath, toolManager)
}
