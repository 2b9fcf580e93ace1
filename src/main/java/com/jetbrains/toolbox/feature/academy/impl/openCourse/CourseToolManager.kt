/*
 * Reports, as a cold flow, how a tool at or above a minimum build number is obtained. It first
 * waits on matching channels the tool manager already knows, and if none qualifies it installs the
 * latest stable build of a compatible tool. Collectors see Started first and possibly Installing,
 * and a normal completion ends with one terminal state. The waits on existing channels run as
 * async jobs in the injected scope and are cancelled once the search ends, while the wait after an
 * install runs in the collecting coroutine.
 */
package com.jetbrains.toolbox.feature.academy.impl.openCourse

import com.jetbrains.toolbox.feature.academy.entity.InstalledToolInfo
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import org.tinylog.kotlin.Logger

internal class CourseToolManager(
  private val toolManager: ToolManager,
  private val availableToolsFacade: AvailableToolsFacade,
  private val coroutineScope: CoroutineScope,
) {


  sealed interface ToolInstallationState
  data object Started : ToolInstallationState

  /**
   * Each state of this kind is the last value the flow emits.
   */
  sealed interface TerminalToolInstallationState : ToolInstallationState
  data object NotFound : TerminalToolInstallationState
  /**
   * Emitted once the install request returns and before waiting for that channel to settle.
   */
  data class Installing(val build: ToolBuild, val channelId: ChannelId) : ToolInstallationState
  data class InstalledOrFound(val info: InstalledToolInfo) : TerminalToolInstallationState
  data class Failed(val build: ToolBuild) : TerminalToolInstallationState

  fun findSuitableToolOrInstall(compatibleToolIds: List<ToolId>, minVersion: BuildNumber): Flow<ToolInstallationState> {
    return flow {
      Logger.info("Try looking for already installed tools with at least $minVersion version")

      emit(Started)

      val toolStateJobs = mutableListOf<Deferred<ChannelStatus?>>()

      // Jobs are added per tool id in list order, so awaiting them in order prefers earlier ids. A
      // channel matches by the tool id of its current state value.
      for (toolId in compatibleToolIds) {
        toolManager.state.forEach { (channelId, state) ->
          if (state.value.tool.toolId == toolId) {
            // These run in the class scope, not the flow's, so they all wait at once; any still
            // waiting are cancelled when the flow returns early or is cancelled.
            toolStateJobs += coroutineScope.async { waitForStableState(channelId) }
          }
        }
      }

      try {
        for (stateJob in toolStateJobs) {
          // Awaiting in order means a later channel that settles first is still checked after
          // earlier ones. A job that yields null is skipped.
          val (channelId, channelState) = stateJob.await() ?: continue
          if (channelState is ChannelState.Idle) {
            val version = "${channelState.tool.toolId} (${channelState.tool.buildNumber})"
            // With minVersion 233.1, an idle 232.5 is only logged and the search goes on, while
            // 233.1 or higher is accepted.
            if (channelState.tool.buildNumber < minVersion) {
              Logger.info("$version is already installed but its version less than $minVersion")
            }
            else {
              Logger.info("Installed suitable tool is found: $version")
              // false marks a tool that was already present, unlike the true set after an install.
              emit(InstalledOrFound(InstalledToolInfo(channelId, channelState.tool, false)))
              return@flow
            }
          }
        }
      }
      finally {
        // Runs on early return, on exceptions and on collector cancellation, so no waiting job
        // outlives the search.
        toolStateJobs.forEach { it.cancel() }
      }

      // Reached only when no idle channel met minVersion.
      Logger.info("Already installed suitable tool is not found")
      installAndWait(compatibleToolIds, minVersion)
    }
  }

  private suspend fun FlowCollector<ToolInstallationState>.installAndWait(compatibleToolIds: List<ToolId>, minVersion: BuildNumber) {
    // With ids [A, B], A's latest stable at 231.9 and minVersion 232.0, A is skipped and B is
    // tried.
    val build = compatibleToolIds.firstNotNullOfOrNull {
      availableToolsFacade.builds.queryBuildOrNull(BuildPredicate.latestStable(it))?.takeIf { it.build.id >= minVersion }
    }
    val toolToInstall = build?.tool

    // A build without a tool is treated the same as no build at all.
    if (build == null || toolToInstall == null) {
      Logger.info("Failed to find tool to install with at least `$minVersion` version")
      emit(NotFound)
      return
    }

    val installedVersion = "${toolToInstall.toolId} (${build.build.id})"
    Logger.info("Try installing $installedVersion")
    // The returned channel id is used both in Installing and for the wait below.
    val channelId = toolManager.install(build, InstallSource.InstalledAutomatically)
    emit(Installing(build, channelId))
    val state = with(toolManager) {
      withToolOperationCancellation(channelId) {
        // A null here, when waitForStableState finds no channel, becomes Failed below.
        waitForStableState(channelId)?.channelState as? ChannelState.Idle
      }
    }

    emit(
      when (state) {
        null -> {
          Logger.info("Failed to install $installedVersion")
          Failed(build)
        }

        else -> {
          Logger.info("$installedVersion is successfully installed")
          InstalledOrFound(InstalledToolInfo(channelId, state.tool, true))
        }
      }
    )
  }

  /**
   * Pairs a channel id with its settled state, so each parallel job reports which channel it
   * watched.
   */
  private data class ChannelStatus(val channelId: ChannelId, val channelState: State)

  // Suspends until the channel reaches a stable state; null if the channel is unknown.
  private suspend fun waitForStableState(channelId: ChannelId): ChannelStatus? {
    val channelState = toolManager.state[channelId]?.first { it is ChannelState.Idle }

    channelState ?: return null
    return ChannelStatus(channelId, channelState)
  }

}
