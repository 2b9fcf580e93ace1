/*
 * Offers an "open in IDE" launch method for cached stub entries of remote projects, based on the
 * tools installed in each environment. The init block builds a flow that starts from the
 * environment keys of the stub state, follows each environment's tool state manager, and collects
 * its ordered tools into a map keyed by project environment id. getLaunchMethods receives that map
 * as externalState and looks up the live environment again for the one project. It returns at most
 * one method, and only when exactly one remote-capable tool matches.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.environmentState
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findEnvironment
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.LaunchMethodPriority
import com.jetbrains.toolbox.project.LaunchMethodUpdater
import com.jetbrains.toolbox.project.LaunchMethodWithPriority
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.tools.HasCustomName
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

import org.tinylog.kotlin.Logger

/**
 * Provides 'open in *' launch methods for the cached stub entries of remote projects.
 */
internal class CachedRemoteProjectLaunchMethodUpdater(
  private val devEnvironmentManager: DevEnvironmentManager,
  private val source: CachedRemoteProjectSource,
  private val hintParser: ToolHintParser,
  coroutineScope: CoroutineScope,
) : LaunchMethodUpdater(coroutineScope) {

  override val order: Int = 6

  /**
   * Starts as an empty map and is only shared once collected (Lazily); later emissions replace the
   * whole map.
   */
  override val externalStateFlow: StateFlow<Map<RemoteProject.EnvironmentId, List<Pair<ChannelId, ToolDescription>>>>

  init {
    // Emits null when the environment or its raw interfaces are missing; flatMapLatest drops the
    // previous manager whenever the environment state changes.
    fun getToolStateManagerFlow(devEnvironmentId: DevEnvironmentId): Flow<ToolStateManager?> =
      devEnvironmentManager.environmentState(devEnvironmentId)
        .flatMapLatest { de ->
          de?.rawInterfaces?.map { it?.getToolStateManager(it.connectionScope) }
            ?: SingleStateFlow<ToolStateManager?>(null)
        }

    // Tool state managers of the environments that have stubs, then the ordered tools of each of them
    externalStateFlow = source.stubState.map { it.keys }
      .flatMapLatest { environments ->
        val states = environments.map { devEnvironmentId ->
          getToolStateManagerFlow(devEnvironmentId).map { devEnvironmentId.toProjectEnvironmentId() to it }
        }
        // combine over an empty list emits nothing, so an explicit empty map keeps downstream from
        // stalling when there are no stubs.
        if (states.isEmpty()) flowOf(mapOf()) else combine(states) { it.toMap() }
      }
      .flatMapLatest { toolManagers ->
        val states = toolManagers.map { (projectFacadeId, toolStateManager) ->
          (toolStateManager?.getOrderedTools() ?: flowOf(listOf())).map { projectFacadeId to it }
        }
        // An environment without a manager maps to an empty tool list rather than being dropped.
        if (states.isEmpty()) flowOf(mapOf()) else combine(states) { it.toMap() }
      }
      .stateIn(coroutineScope, SharingStarted.Lazily, mapOf())
  }

  override suspend fun getLaunchMethods(
    project: Project,
    sources: Collection<ProjectSource>,
    externalState: Map<RemoteProject.EnvironmentId, List<Pair<ChannelId, ToolDescription>>>
  ): List<LaunchMethodWithPriority>? {
    // Only cached stub remote projects are handled; every other project gets an empty list, not
    // null.
    if (project !is RemoteProject || project.source != RemoteProject.Source.CachedStub) return listOf()

    val installedTools = externalState[project.environmentId] ?: return listOf()

    // Finds the raw id by converting each stub key and comparing, because the project only carries
    // the converted id.
    val rawDeId = source.stubState.value.keys.firstOrNull { it.toProjectEnvironmentId() == project.environmentId }
    if (rawDeId == null) {
      Logger.warn("Couldn't find environment for project ${project.name}: couldn't find environment id: ${project.environmentId}")
      return listOf()
    }

    val de = devEnvironmentManager.findEnvironment(rawDeId)
    val rawInterfaces = de?.rawInterfaces?.value

    if (rawInterfaces == null) {
      Logger.debug { "Environment: $rawDeId is not connected. Skipping..." }
      return listOf()
    }

    val toolStateManager = rawInterfaces.getToolStateManager(coroutineScope)

    // With no ideHint the whitelist stays null and every channel is allowed; hinted builds that
    // have no installed tool are dropped by mapNotNull.
    val whitelistedChannelIds = project.ideHint
      ?.let { hintParser.parse(it) }
      ?.let { channels ->
        rawInterfaces.remoteIdeaToolBuildQuery.findInstalledTools(channels).mapNotNull {
          toolStateManager.getInstalledTool(it.type, it.versionName, it.buildNumber).value?.first
        }
      }

    // The `!= false` check lets a null whitelist pass. singleOrNull demands exactly one match: two
    // remote-capable IDEs with no hint give null, and so does zero.
    val ide = installedTools.singleOrNull { (channelId, toolDescription) ->
      (whitelistedChannelIds?.contains(channelId) != false) && toolDescription.supportsRemoteDevelopment == true
    }

    if (ide == null) {
      Logger.info("Project ${project.paths.joinToString(", ", "[", "]")} couldn't pick the IDE to launch")

      // The empty HasCustomName is only used to format names for the diagnostic log line.
      val hasCustomName = object : HasCustomName {}
      val compatibleIDEs = installedTools
        .filter { it.second.supportsRemoteDevelopment == true }
        .joinToString(", ", "[", "]") { it.second.toolNameWithVersion(hasCustomName) }
      Logger.info("Compatible IDEs: $compatibleIDEs")
      return listOf()
    }
    // The id embeds the channel id, so each chosen channel yields a distinct launch method id.
    val launchMethod: LaunchMethod = RemoteToolLaunchMethod(
      LaunchMethodId("external-${ide.first}"),
      ide.first,
      ide.second.toolId,
      ide.second.toolName,
      ide.second.icon,
      null,
    )

    // A single method with OTHER priority and rank 0 is returned.
    return listOf(LaunchMethodWithPriority(launchMethod, LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, 0)))
  }
}
