/*
 * Launches tools inside one remote dev environment. Each request is skipped if the same channel
 * and project is already pending, and launches on one channel run one at a time under a
 * per-channel mutex. currentlyOpening publishes which channels have pending launches. A Fleet
 * launch asks the remote launcher for a join link and passes a rewritten URI to the Fleet protocol
 * handler. Any other tool is started remotely and then connected through connectModern, or through
 * the legacy connect flow, whose connection is registered for the tool.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.tools.BackendLaunchResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.FleetLaunchResult
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolAndProjectInfo
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fleet.FleetProtocolHandler
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okio.Path
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

/**
 * Implements ToolLaunchManager for a single devEnvironmentId; every channel launch runs as an
 * async job in connectionCoroutineScope.
 */
class RemoteToolLaunchManager(
  private val devEnvironmentId: DevEnvironmentId,
  private val devEnvironmentNames: StateFlow<String>,
  private val tunnelConnectors: StateFlow<HostTunnelConnector>,
  private val toolLauncherService: ToolLauncherService,
  private val availableTools: AvailableToolsFacade,
  private val toolProcessManager: ToolProcessManager,
  private val fleetProtocolHandler: FleetProtocolHandler,
  private val hostConnectionMethods: HostConnectionMethods,
  private val toolToConnectionAssociation: ToolToConnectionAssociationManager.ToolToConnectionAssociation,
  private val connectionCoroutineScope: CoroutineScope,
  private val environmentScope: CoroutineScope,
) : ToolLaunchManager {
  /**
   * Holds one mutex per channel, created on first use and never removed. Launches on the same
   * channel queue up, while different channels run in parallel.
   */
  private val mutexes = ConcurrentHashMap<ChannelId, Mutex>()
  /**
   * Used as a concurrent set of pending (channel, project) pairs. A null project is its own key,
   * so it does not collide with named projects on the same channel.
   */
  private val currentlyOpeningChannelIdAndProject = ConcurrentHashMap<Pair<ChannelId, String?>, Unit>()
  /**
   * Holds the channels that have at least one pending pair.
   */
  override val currentlyOpening = MutableStateFlow<Set<ChannelId>>(emptySet())

  override fun launchTool(
    channelId: ChannelId,
    toolId: ApplicationType,
    projectPath: String?,
    launchArguments: List<String>?,
    wait: Boolean,
    runAs: RunAsMode?,
    runInSplitMode: Boolean?,
  ): Deferred<Unit> = connectionCoroutineScope.async {
    // putIfAbsent returns the earlier value, so a non-null result means an identical request is
    // pending and this one completes without launching.
    if (currentlyOpeningChannelIdAndProject.putIfAbsent(channelId to projectPath, Unit) != null) {
      Logger.info("Skipping request to open $projectPath in $channelId in environment $devEnvironmentId because there's already pending request")
      return@async
    }

    val mutex = mutexes.computeIfAbsent(channelId) { Mutex() }
    try {
      // The channel is added before waiting on the mutex, so it shows as opening even while it is
      // queued behind another launch.
      currentlyOpening.update { it + channelId }

      mutex.withLock {
        if (toolId == WellKnownApplications.fleet) {
          launchFleet(channelId, projectPath)
        } else {
          launchRemoveDevTool(channelId, projectPath, launchArguments)
        }
      }
      // The pair stays registered for three more seconds after a successful launch, so duplicate
      // requests in that window are skipped.
      delay(3.seconds)
    } finally {
      // This runs on failure and on cancellation too, so a launch that throws does not block later
      // requests for the same pair.
      currentlyOpeningChannelIdAndProject.remove(channelId to projectPath)
      // The pair has already been removed at this point. For example, with (c, "a") and (c, "b")
      // pending, finishing "a" keeps c because "b" still matches; finishing "b" then drops c.
      currentlyOpening.update { opening ->
        if (currentlyOpeningChannelIdAndProject.keys.any { key -> key.first == channelId }) opening else opening - channelId
      }
    }
  }

  override fun launchTool(
    path: Path,
    arguments: List<String>,
    runAsMode: RunAsMode,
  ): Deferred<Unit> {
    TODO("Not yet implemented")
  }

  private suspend fun launchFleet(channelId: ChannelId, projectPath: String?) {
    // A Failure result throws IllegalStateException with the remote reason, and that exception
    // fails the returned Deferred.
    val reply = when (val result = toolLauncherService.launchFleet(ToolAndProjectInfo(channelId.toRemote(), projectPath))) {
      is FleetLaunchResult.Success -> result.status
      is FleetLaunchResult.Failure -> error(result.reason)
    }
    if (reply.error != null) {
      throw IllegalStateException("Can't start Fleet due to an error: ${reply.error}")
    }
    val link = reply.link?.replace("https://fleet.jetbrains.com/", "jetbrains://fleet/join")
               ?: throw IllegalStateException("Can't connect to Fleet, the connection link is empty")
    Logger.info("Connecting to Fleet using $link")

    fleetProtocolHandler.handle(URI(link))
  }

  private suspend fun launchRemoveDevTool(channelId: ChannelId, projectPath: String?, arguments: List<String>?) {
    Logger.info("Launching remote dev: $channelId, project: $projectPath")
    val initialStatus = when (val backendLaunchResultDto = toolLauncherService.launchTool(
      ToolAndProjectInfo(
        channelId.toRemote(),
        projectPath,
        arguments = arguments
      ))) {
      is BackendLaunchResultDto.Success -> backendLaunchResultDto.status
      is BackendLaunchResultDto.Failure -> error(backendLaunchResultDto.reason)
    }
    // A null value means the remote status had no join link.
    val initialStatusAsNewStatus = initialStatus.toToolStatusObject()
    if (initialStatusAsNewStatus != null) {
      // A true result ends the launch; a false result falls through to the legacy flow.
      if (hostConnectionMethods.connectModern(devEnvironmentId, channelId, initialStatusAsNewStatus)) {
        return
      }
    } else Logger.warn { "Initial host IDE status indicated it's not in remote mode, won't attempt new flow" }

    // Legacy flow: either the initial status wasn't in remote mode, or connectModern returned false
    val statusFlow = toolProcessManager.getRemoteDevStatus(channelId)
    // Runs the legacy connection with the environment scope's coroutine context instead of the
    // launching coroutine's context.
    withContext(environmentScope.coroutineContext) {
      // This conversion repeats the one above. If the status has no join link, it throws here with
      // the raw status.
      val initStatus = initialStatus.toToolStatusObject()
                       ?: error("Remote returned a status without a join link: $initialStatus")
      hostConnectionMethods
        .connect(
          devEnvironmentId, devEnvironmentNames, tunnelConnectors,
          initStatus, statusFlow.filterIsInstance<ToolRemoteDevStatus.IntelliJ>()
        )
        .also {
          // Records the connection returned by connect against the tool's remote channel id.
          toolToConnectionAssociation.registerConnectionForTool(channelId.toRemote(), it)
        }
    }
  }

  /**
   * Splits appVersion at its first '-'. For example, "XX-100.2" gives ("XX", "100.2") and "100.2"
   * gives (null, "100.2"), which maps to the unknown application type. The controller counts as
   * connected if any project reports it. Idle seconds and background tasks come from the first
   * project only, and default to 0 and false when there are no projects.
   */
  private suspend fun UnattendedHostStatusDto.toToolStatusObject(): ToolRemoteDevStatus.IntelliJ? {
    val joinLink = this.joinLink ?: return null
    val locator = if (this.appVersion.contains('-')) {
      this.appVersion.substringBefore('-') to this.appVersion.substringAfter('-')
    } else null to this.appVersion
    return ToolRemoteDevStatus.IntelliJ(
      appPid,
      joinLink,
      this.projects?.any { it.controllerConnected } == true,
      this.projects?.firstOrNull()?.secondsSinceLastControllerActivity ?: 0,
      this.projects?.firstOrNull()?.backgroundTasksRunning == true,
      locator.first?.let { availableTools.tools.loadApplicationType(it) } ?: WellKnownApplications.unknown,
      BuildNumber(locator.second),
    )
  }
}
