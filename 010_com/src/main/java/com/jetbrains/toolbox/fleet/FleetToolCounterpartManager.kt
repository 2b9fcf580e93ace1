/*
 * Resolves Fleet counterparts, identified only by build number, to channels already in the
 * inherited model or to builds in the current available-tools snapshot. findTool and cancel work
 * on existing channels, getToolBuild searches the catalog, and install tries findTool first, then
 * falls back to getToolBuild plus ToolManager.install.
 */
package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.AbstractToolCounterpartManager
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.StateFlow

class FleetToolCounterpartManager(
    private val toolManager: ToolManager,
    private val availableTools: StateFlow<AvailableTools>,
) : AbstractToolCounterpartManager(toolManager) {

  /**
   * Returns the key of the first channel whose converted state equals the requested counterpart,
   * or null when none matches.
   */
  override fun findTool(tool: ToolCounterpart): ChannelId? {
    return model.value.entries.find { fromChannelState(it.value) == tool }?.key
  }

  override suspend fun getToolBuild(tool: ToolCounterpart): ToolBuild? {
    if (tool !is ToolCounterpart.Fleet) return null
    val theTool = availableTools.value.tools[WellKnownApplications.fleet] ?: return null
    // Pairs each build with its owning version so the found build can be wrapped together with
    // that version.
    val buildData = theTool.versions.flatMap { availableVersion ->
      availableVersion.builds.map { availableVersion.version to it }
    }
    val targetBuild = buildData.find { (_, build) -> build.id == tool.build } ?: return null
    return ToolBuild(theTool.tool, targetBuild.first, targetBuild.second)
  }

  /**
   * Non-Fleet channels map to null, so findTool never matches them against a Fleet counterpart.
   */
  private fun fromChannelState(state: ChannelState): ToolCounterpart? {
    if (state.tool.toolId != WellKnownApplications.fleet) return null
    return ToolCounterpart.Fleet(state.tool.buildNumber)
  }

  /**
   * An already-known channel is returned without installing again; null when neither a channel nor
   * a matching build exists.
   */
  override suspend fun install(tool: ToolCounterpart): ChannelId? {
    return findTool(tool) ?: getToolBuild(tool)?.let { build ->
      toolManager.install(build)
    }
  }

  override suspend fun cancel(tool: ToolCounterpart) {
    // Does nothing when no channel matches the counterpart.
    findTool(tool)?.let { channelId -> toolManager.cancelInstallOrUpdate(channelId) }
  }
}
