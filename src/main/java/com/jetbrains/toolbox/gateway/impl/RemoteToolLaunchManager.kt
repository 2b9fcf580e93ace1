package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.BackendLaunchResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolAndProjectInfo
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull

import java.util.concurrent.ConcurrentHashMap

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.async
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import okio.Path

import org.tinylog.kotlin.Logger

class RemoteToolLaunchManager(
  private val devEnvironmentId: DevEnvironmentId,
  private val devEnvironmentNames: StateFlow<String>,
  private val tunnelConnectors: StateFlow<HostTunnelConnector?>,
  private val toolLauncherService: ToolLauncherService,
  private val toolStateManager: ToolStateManager,
  private val availableTools: AvailableToolsFacade,
  private val toolProcessManager: ToolProcessManager,
  private val hostConnectionMethods: HostConnectionMethods,
  private val toolToConnectionAssociation: ToolToConnectionAssociationManager.ToolToConnectionAssociation,
  private val settingsManager: SettingsManager,
  private val snackbarManager: SnackbarManager,
  private val connectionCoroutineScope: CoroutineScope,
  private val environmentScope: CoroutineScope
) : ToolLaunchManager {
  // each channel has a separate mutex to allow launching different channels concurrently
  private val mutexes: ConcurrentHashMap<ChannelId, Mutex> = ConcurrentHashMap()

  /**
   * Tracks pairs of (channelId, projectPath) that are currently being opened.
   * This is a separate mechanism from [mutexes] so that duplicate requests are skipped instead of
   * waiting on the lock.
   * Each entry is removed from the "currently opening" state once the process is finished.
   */
  private val currentlyOpeningChannelIdAndProject: ConcurrentHashMap<Pair<ChannelId, String?>, Unit> = ConcurrentHashMap()

  // set of channels with a launch in progress
  override val currentlyOpening: MutableStateFlow<Set<ChannelId>> = MutableStateFlow(setOf())

  override suspend fun launchTool(
      channelId: ChannelId,
      toolId: ToolId,
      projectId: ProjectId?,
      launchArguments: List<String>?,
      wait: Boolean,
      runAs: RunAsMode?,
      runInSplitMode: Boolean?
  ) {
    val projectPath = projectId?.value
    // Returns only after the launch and the three-second hold below, running in the connection's
    // scope; a launch failure is thrown to the caller.
    connectionCoroutineScope.async {
      // If there's already a pending request for the same channelId to spawn the same project, we skip
      // enqueueing another connection request, as it would open a second copy for the same project in
      // the target IDE.
      // If the request is to open a different project, we still proceed.
      val previous = currentlyOpeningChannelIdAndProject.putIfAbsent(Pair(channelId, projectPath), Unit)
      if (previous != null) {
        Logger.info("Skipping request to open $projectPath in $channelId in environment $devEnvironmentId because there's already pending request")
        return@async
      }

      // One mutex per channel, created on first use and kept for the lifetime of this manager.
      val mutex = mutexes.computeIfAbsent(channelId) { Mutex() }
      // The finally block also runs when the launch throws or the coroutine is cancelled, so a
      // failed attempt does not block later requests.
      try {
        currentlyOpening.update { it + channelId }

        mutex.withLock {
          launchRemoveDevTool(channelId, projectPath, launchArguments)
        }

        // keep the request marked as pending for a while after the launch
        delay(3.seconds)
      } finally {
        // clean up to let Toolbox App launch further connections for the same channelId and project
        currentlyOpeningChannelIdAndProject.remove(Pair(channelId, projectPath))
        currentlyOpening.update { opening ->
          if (currentlyOpeningChannelIdAndProject.keys.any { key -> key.first == channelId }) opening else opening - channelId
        }
      }
    }.await()
  }

  override suspend fun launchTool(path: Path, arguments: List<String>, runAsMode: RunAsMode) {
    TODO("Not yet implemented")
  }

  private suspend fun launchRemoveDevTool(channelId: ChannelId, projectPath: String?, arguments: List<String>?) {
    Logger.info("Launching remote dev: $channelId, project: $projectPath")
    // Suspends until the channel has an installed tool, whose name and build number are needed
    // below.
    val tool = toolStateManager.getInstalledTool(channelId).firstNotNull()
    val result = toolLauncherService.launchTool(ToolAndProjectInfo(channelId.toRemote(), projectPath, arguments))
    // Watchdog in a separate coroutine, so the launch does not wait on it. It still runs when the
    // launch result below is a failure. If no remote dev process appears within 20 seconds, the
    // user gets a snackbar.
    connectionCoroutineScope.launch {
      withTimeoutOrNull(20.seconds) {
        // wait until a remote dev process shows up for the channel
        toolProcessManager.getRemoteDevStatus(channelId).first { it.isNotEmpty() }
        Unit
      } ?: run {
        Logger.warn("Timeout exceeded while waiting for remote dev process to start (channelId: $channelId)")
        snackbarManager.remoteIdeFailedToStart(
          toolName = tool.toolName,
          projectPath = projectPath
        )
      }
    }

    if (result is BackendLaunchResultDto.Failure) {
      throw IllegalStateException(result.reason.toString())
    }
    val processes = toolProcessManager.getRemoteDevStatus(channelId)
      .map { it.filterIsInstance<ToolRemoteDevStatus.IntelliJ>() }
      .filter { it.isNotEmpty() }
    // A legacy success carries its own status. Without a join link in it, the launch is treated as
    // failed.
    val initialStatusFromLaunch = (result as? BackendLaunchResultDto.LegacySuccess)?.let {
      it.status.toToolStatusObject()
        ?: throw IllegalStateException("Remote tool returned a status without join link")
    }
    // Without a status from the launch, waits up to 20 seconds for the first non-empty list of
    // IntelliJ processes on the channel and takes the first entry.
    val initialStatus = initialStatusFromLaunch ?: (withTimeoutOrNull(20.seconds) { processes.first() }
      ?: throw IllegalStateException("Remote dev process did not start for $channelId")).let { processList ->
      val process = processList.first()
      if (processList.size > 1) {
        Logger.warn("There's multiple processes in a single channel for tool $channelId (pids: ${processList.joinToString { it.pid.toString() }}, taking: ${process.pid})")
      }
      process
    }
    // Hosts that support the modern flow connect here, without the tunnel below.
    if (hostConnectionMethods.connectModern(devEnvironmentId, channelId.value, initialStatus)) {
      return
    }

    // The connection is made under environmentScope's context, including its job, not the
    // connection scope of the caller.
    withContext(environmentScope.coroutineContext) {
      hostConnectionMethods.connect(devEnvironmentId, devEnvironmentNames, tunnelConnectors, initialStatus, processes).also {
        toolToConnectionAssociation.registerConnectionForTool(channelId.toRemote(), it)
      }
    }
  }

  private suspend fun UnattendedHostStatusDto.toToolStatusObject(): ToolRemoteDevStatus.IntelliJ? {
    // Returns null when there is no join link.
    val joinLink = joinLink ?: return null
    // The appVersion "XX-123.45" splits into product code "XX", used to look up the tool, and
    // build "123.45". Without a '-', the whole string is the build number and the tool id becomes
    // unknown.
    var buildNumberSeparatorIndex = appVersion.indexOf('-')
    var toolId: ToolId?
    var buildNumber: BuildNumber
    if (buildNumberSeparatorIndex == -1) {
      toolId = null
      buildNumber = BuildNumber(appVersion)
    } else {
      val productCode = appVersion.substring(0, buildNumberSeparatorIndex)
      val tool = availableTools.tools.queryToolInfoOrNull(ToolPredicate.ByProductCode(productCode))
      toolId = tool?.toolId

      buildNumber = BuildNumber(appVersion.substring(buildNumberSeparatorIndex + 1))
    }

    // The controller counts as connected if any project reports it. Activity and background-task
    // values come from the first project only. Defaults are used when there are no projects.
    return ToolRemoteDevStatus.IntelliJ(
      pid = appPid,
      joinLink = joinLink,
      isControllerConnected = projects?.any { it.controllerConnected } ?: false,
      secondsSinceLastControllerActivity = projects?.firstOrNull()?.secondsSinceLastControllerActivity ?: 0L,
      backgroundTasksRunning = projects?.firstOrNull()?.backgroundTasksRunning ?: false,
      toolId = toolId ?: WellKnownApplications.unknown,
      buildNumber = buildNumber
    )
  }
}
