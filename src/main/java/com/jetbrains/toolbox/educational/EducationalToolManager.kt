/*
 * Finds an installed tool of one of the given application types whose build reaches a minimum
 * version, and installs a stable build from the available-tools list when none does. Progress is
 * reported as a cold flow of installation states. The public method wraps a private chain: the
 * lookup runs first and falls through to installAndWait. Both wait on the tool manager's
 * per-channel state flows until a channel reaches Idle or Terminal. A normal run emits Started and
 * ends with one terminal state.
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
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import org.tinylog.kotlin.Logger

class EducationalToolManager(private val toolManager: ToolManager, private val availableTools: StateFlow<AvailableTools>, private val coroutineScope: CoroutineScope) {

  sealed interface ToolInstallationState

  data object Started : ToolInstallationState

  /**
   * Subtypes of this are the last state a run emits: NotFound, Failed or InstalledOrFound.
   */
  sealed interface TerminalToolInstallationState : ToolInstallationState
  data object NotFound : TerminalToolInstallationState
  data object Failed : TerminalToolInstallationState

  data class Installing(val build: ToolBuild) : ToolInstallationState

  /**
   * installed is true only when this manager just installed the tool, and false for a tool that
   * was already present.
   */
  data class InstalledToolInfo(val channelId: ChannelId, val tool: InstalledTool, val installed: Boolean)
  data class InstalledOrFound(val info: InstalledToolInfo) : TerminalToolInstallationState

  fun findSuitableToolOrInstall(compatibleToolIds: List<ApplicationType>, minVersion: BuildNumber): Flow<ToolInstallationState> {
    return flow {
      // The work starts per collector, so each collection repeats the search and may start another
      // install.
      findSuitableToolOrInstall(compatibleToolIds, minVersion)
    }
  }

  private suspend fun FlowCollector<ToolInstallationState>.findSuitableToolOrInstall(compatibleToolIds: List<ApplicationType>, minVersion: BuildNumber) {
    Logger.info("Try looking for already installed tools with at least $minVersion version")

    emit(Started)

    // One async wait is started per channel whose tool matches a compatible type, and the waits
    // run at once in coroutineScope. Results are awaited in list order, so the first qualifying
    // channel of the earliest listed type wins.
    val toolStateJobs = mutableListOf<Deferred<ChannelStatus?>>()
    for (toolId in compatibleToolIds) {
      for ((channelId, state) in toolManager.channelState) {
        if (state.value.tool.toolId == toolId) {
          toolStateJobs.add(coroutineScope.async { waitForStableState(channelId) })
        }
      }
    }

    for (toolStateJob in toolStateJobs) {
      // A null result means the channel was absent from channelState when its wait began.
      val (channelId, channelState) = toolStateJob.await() ?: continue

      // Channels that settle in a Terminal state are skipped; only Idle ones count as installed.
      if (channelState is ChannelState.Idle) {
        val tool = channelState.tool
        val toolIdWithVersion = "${tool.toolId} (${tool.buildNumber})"
        if (tool.buildNumber < minVersion) {
          Logger.info("$toolIdWithVersion is already installed but its version less than $minVersion")
          continue
        }

        Logger.info("Installed suitable tool is found: $toolIdWithVersion")
        emit(InstalledOrFound(InstalledToolInfo(channelId, tool, false)))
        // Returning here skips installation, and the remaining deferred waits are not awaited.
        return
      }
    }

    Logger.info("Already installed suitable tool is not found")
    installAndWait(compatibleToolIds, minVersion)
  }

  private suspend fun FlowCollector<ToolInstallationState>.installAndWait(compatibleToolIds: List<ApplicationType>, minVersion: BuildNumber) {
    val tools = availableTools.value.tools
    // mapNotNull drops types absent from the available list. firstOrNull then picks the first
    // type, in compatibleToolIds order, whose stable build is at least minVersion, so the caller's
    // list order sets the preference.
    val newestSuitableTool = compatibleToolIds.mapNotNull {
      tools[it]
    }.firstOrNull {
      it.stableToolBuild.build.id >= minVersion
    }

    if (newestSuitableTool == null) {
      Logger.info("Failed to find tool to install with at least `$minVersion` version")
      emit(NotFound)
      return
    }

    val stableToolBuild = newestSuitableTool.stableToolBuild
    val toolIdWithVersion =  "${newestSuitableTool.tool.applicationType} (${stableToolBuild.build.id})"

    Logger.info("Try installing $toolIdWithVersion")

    emit(Installing(stableToolBuild))

    // install returns the channel to watch, and its state flow is awaited until it settles.
    val channelId = toolManager.install(stableToolBuild, InstallSource.InstalledAutomatically)
    // A Terminal state or a channel missing from channelState both give null here and become
    // Failed.
    val result = waitForStableState(channelId)?.channelState as? ChannelState.Idle
    val terminalState = if (result == null) {
      Logger.info("Failed to install $toolIdWithVersion")
      Failed
    } else {
      Logger.info("$toolIdWithVersion is successfully installed")
      InstalledOrFound(InstalledToolInfo(channelId, result.tool, true))
    }
    emit(terminalState)
  }

  /**
   * Suspends until the channel's state flow shows Idle or Terminal. If the current value already
   * matches, first returns it at once.
   */
  private suspend fun waitForStableState(channelId: ChannelId): ChannelStatus? {
    val flow = toolManager.channelState[channelId] ?: return null

    val state = flow.first {
      it is ChannelState.Idle || it is ChannelState.Terminal
    }
    return ChannelStatus(channelId, state)
  }

  private data class ChannelStatus(val channelId: ChannelId, val channelState: ChannelState)
}
