/*
 * Finds an installed tool of one of the given application types at or above a minimum build, and
 * otherwise installs one and waits for it. For each channel whose tool matches, a coroutine in the
 * injected scope waits for that channel to settle. Results are read in the order of
 * compatibleToolIds, then channel map order, and the first idle one meeting the minimum wins. If
 * none qualifies, installAndWait installs the first compatible available stable build that meets
 * the minimum.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import org.tinylog.kotlin.Logger

internal class EducationalToolManager(
  private val toolManager: ToolManager,
  private val availableTools: StateFlow<AvailableTools>,
  private val coroutineScope: CoroutineScope
) {

  /**
   * installed is true only when the tool was installed by installAndWait, and false for a channel
   * that already existed.
   */
  data class InstalledToolInfo(val channelId: ChannelId, val tool: InstalledTool, val installed: Boolean)

  suspend fun findSuitableToolOrInstall(compatibleToolIds: List<ApplicationType>, minVersion: BuildNumber): InstalledToolInfo? {
    Logger.info("Try looking for already installed tools with at least ${minVersion.toString()} version")
    val toolStateJobs = mutableListOf<Deferred<ChannelStatus<ChannelState>?>>()
    for (toolId in compatibleToolIds) {
      for ((channelId, channelState) in toolManager.channelState) {
        if (channelState.value.tool.toolId == toolId) {
          // Every wait starts before any await, so the channels settle concurrently; the jobs are
          // children of coroutineScope rather than of the caller.
          toolStateJobs.add(coroutineScope.async { waitForStableState(channelId) })
        }
      }
    }

    for (job in toolStateJobs) {
      // A null result means the channel was no longer in toolManager.channelState when its wait
      // began.
      val channelStateWrapper = job.await() ?: continue
      val channelId = channelStateWrapper.channelId
      val channelState = channelStateWrapper.channelState
      // A channel that ended in a Terminal state is skipped; only Idle counts as installed.
      if (channelState !is ChannelState.Idle) {
        continue
      }

      val tool = channelState.tool
      val toolIdWithVersion = "${tool.toolId.toString()} (${tool.buildNumber.toString()})"
      // An old build does not end the search; the loop moves on to the next job, which may hold a
      // newer build or a later compatible type.
      if (tool.buildNumber < minVersion) {
        Logger.info("$toolIdWithVersion is already installed but its version less than ${minVersion.toString()}")
        continue
      }
      Logger.info("Installed suitable tool is found: $toolIdWithVersion")
      return InstalledToolInfo(channelId, tool, false)
    }

    Logger.info("Already installed suitable tool is not found")

    val (channelId, channelState) = installAndWait(compatibleToolIds, minVersion) ?: return null
    return InstalledToolInfo(channelId, channelState.tool, true)
  }

  private suspend fun installAndWait(compatibleToolIds: List<ApplicationType>, minVersion: BuildNumber): ChannelStatus<ChannelState.Idle>? {
    val tools = availableTools.value.tools
    // Ids absent from the feed are dropped, and list order sets priority; only each tool's stable
    // build is compared with minVersion.
    val toolWithVersions = compatibleToolIds.mapNotNull { toolId ->
      tools[toolId]
    }.firstOrNull {
      it.stableToolBuild.build.id >= minVersion
    }
    if (toolWithVersions == null) {
      Logger.info("Failed to find tool to install with at least `${minVersion.toString()}` version")
      return null
    }
    val build = toolWithVersions.stableToolBuild
    val toolIdWithVersion = "${toolWithVersions.tool.applicationType.toString()} (${build.build.id.toString()})"
    Logger.info("Try installing $toolIdWithVersion")

    val channelId = toolManager.install(build, InstallSource.InstalledAutomatically)
    val channelStatus = waitForStableState(channelId)
    // Both a Terminal outcome and a channel missing from the map end as null here.
    val channelState = channelStatus?.channelState as? ChannelState.Idle
    if (channelState == null) {
      Logger.info("Failed to install $toolIdWithVersion")
      return null
    }
    Logger.info("$toolIdWithVersion is successfully installed")
    return ChannelStatus(channelId, channelState)
  }

  private suspend fun waitForStableState(channelId: ChannelId): ChannelStatus<ChannelState>? {
    // Returns null at once for an unknown channel; otherwise first suspends until the flow,
    // starting from its current value, holds Idle or Terminal.
    return toolManager.channelState[channelId]?.let { channelState ->
      // Suspends until the channel reaches an idle or terminal state
      val state = channelState.first {
        it is ChannelState.Idle || it is ChannelState.Terminal
      }
      ChannelStatus(channelId, state)
    }
  }

  /**
   * The type parameter lets installAndWait return a status already narrowed to Idle.
   */
  private data class ChannelStatus<T : ChannelState>(
    val channelId: ChannelId,
    val channelState: T
  )
}
