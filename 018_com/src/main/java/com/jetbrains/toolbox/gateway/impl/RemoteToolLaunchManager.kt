/*
 * Starts tools inside a remote dev environment through a remote launcher service, then connects to
 * them locally. `launchTool` drops a request when the same channel and project pair is already
 * pending. It runs launches for one channel one after another under a per-channel mutex, and
 * publishes channels with pending launches in `currentlyOpening`. A Fleet launch turns the
 * returned link into a URI and hands it to the Fleet protocol handler. Other tools first try the
 * modern connection and, if that does not succeed, use the older connect path, then register the
 * resulting connection for the tool.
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
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus.IntelliJ
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

import java.net.URI
import java.util.concurrent.ConcurrentHashMap

import kotlin.time.Duration.Companion.seconds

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

class RemoteToolLaunchManager(
    private val devEnvironmentId: DevEnvironmentId,
    private val devEnvironmentNames: StateFlow<String>,
    private val tunnelConnectors: StateFlow<HostTunnelConnector?>,
    private val toolLauncherService: ToolLauncherService,
    private val availableToolProvider: AvailableToolProvider,
    private val toolProcessManager: ToolProcessManager,
    private val fleetProtocolHandler: FleetProtocolHandler,
    private val hostConnectionMethods: HostConnectionMethods,
    private val toolToConnectionAssociation: ToolToConnectionAssociationManager.ToolToConnectionAssociation,
    private val connectionCoroutineScope: CoroutineScope,
    private val environmentScope: CoroutineScope
) : ToolLaunchManager {
    /**
     * One mutex per channel, created on first use, so that launches on the same channel never run
     * concurrently.
     */
    private val mutexes = ConcurrentHashMap<ChannelId, Mutex>()

    override fun launchTool(
        channelId: ChannelId, toolId: ApplicationType, projectPath: String?, launchArguments: List<String>?,
        wait: Boolean, runAs: RunAsMode?, runInSplitMode: Boolean?
    ): Deferred<Unit> {
        // The returned Deferred completes after the launch and the trailing delay finish, and
        // fails if either launch path throws.
        return connectionCoroutineScope.async {
            val requestedChannelIdAndProjectPath = Pair(channelId, projectPath)
            // `putIfAbsent` returns non-null when the pair is already present, so a duplicate
            // request returns at once and its Deferred completes normally without launching
            // anything; a null project path is a valid part of the key.
            if (currentlyOpeningChannelIdAndProject.putIfAbsent(requestedChannelIdAndProjectPath, Unit) != null) {
                Logger.info(
                    "Skipping request to open $projectPath in ${requestedChannelIdAndProjectPath.first} in environment $devEnvironmentId because there's already pending request")
                return@async
            }

            // Requests for different projects on the same channel pass the duplicate check but
            // still wait on this shared mutex.
            val mutex = mutexes.computeIfAbsent(channelId) { Mutex() }
            try {
                // The channel is added before waiting for the lock, so launches that are only
                // queued also show as opening.
                currentlyOpening.update { it + channelId }
                mutex.withLock {
                    if (toolId == WellKnownApplications.fleet) {
                        launchFleet(channelId, projectPath)
                    } else {
                        launchRemoveDevTool(channelId, projectPath, launchArguments)
                    }
                }
                // The delay runs outside the lock but inside the try, so the channel stays in
                // `currentlyOpening` and the pair stays reserved for three more seconds; a repeat
                // request in that window is skipped.
                delay(3.seconds)
            } finally {
                currentlyOpeningChannelIdAndProject.remove(requestedChannelIdAndProjectPath)
                // The channel is removed only if no other pending pair uses it: with (c, "a") and
                // (c, "b") pending, finishing "a" leaves c in the set until "b" is done.
                currentlyOpening.update { opening ->
                    if (currentlyOpeningChannelIdAndProject.keys.any { key -> key.first == channelId }) opening else opening - channelId
                }
            }
        }
    }

    override fun launchTool(path: Path, arguments: List<String>, runAsMode: RunAsMode): Deferred<Unit> {
        TODO("Not yet implemented")
    }


    private suspend fun launchFleet(
        channelId: ChannelId,
        projectPath: String?
    ) {
        val launchResult = toolLauncherService.launchFleet(
            ToolAndProjectInfo(
                toolChannelId = DtoMappers.toRemote(channelId),
                projectPath = projectPath
            )
        )

        val statusDto = when (launchResult) {
            is FleetLaunchResult.Success -> {
                launchResult.status
            }

            is FleetLaunchResult.Failure -> {
                // A failure result becomes an exception, which fails the Deferred returned by
                // `launchTool`.
                throw IllegalStateException(launchResult.reason.toString())
            }
        }

        // A successful result can still carry an error in its status, and that error is also
        // treated as a failure.
        if (statusDto.error != null) {
            error("Can't start Fleet due to an error: ${statusDto.error}")
        }
        val link = statusDto.link?.replace(
            "https://fleet.jetbrains.com/",
            "jetbrains://fleet/join"
        ) ?: error("Can't connect to Fleet, the connection link is empty")
        Logger.info("Connecting to Fleet using $link")
        fleetProtocolHandler.handle(URI(link))
    }

    private suspend fun launchRemoveDevTool(
        channelId: ChannelId,
        projectPath: String?,
        arguments: List<String>?,
    ) {
        val launchResult = toolLauncherService.launchTool(
            ToolAndProjectInfo(
                toolChannelId = DtoMappers.toRemote(channelId),
                projectPath = projectPath,
                arguments
            )
        )

        val statusDto = when (launchResult) {
            is BackendLaunchResultDto.Success -> {
                launchResult.status
            }

            is BackendLaunchResultDto.Failure -> {
                throw IllegalStateException(launchResult.reason.toString())
            }
        }

        // A null conversion means the status had no join link, so the modern flow is skipped. If
        // `connectModern` returns false, control falls through to the older path below.
        val initialStatusAsNewStatus = statusDto.toToolStatusObject()
        if (initialStatusAsNewStatus == null) {
            Logger.warn { "Initial host IDE status indicated it's not in remote mode, won't attempt new flow" }
        } else if (hostConnectionMethods.connectModern(devEnvironmentId, channelId, initialStatusAsNewStatus)) {
            return
        }

        // The process metadata flow is narrowed to IntelliJ statuses further down and passed to
        // `connect` alongside the initial status.
        val hostIdeProcessMetadataFlow = getRemoteDevStatus(toolProcessManager, channelId)

        // `connect` and the registration run in the environment scope's context, not the
        // connection scope that `launchTool` uses.
        withContext(environmentScope.coroutineContext) {
            // The conversion is repeated here; a null result again means there is no join link,
            // and on this path it is an error.
            val immutableStatusToUse = statusDto.toToolStatusObject()
                ?: throw IllegalStateException("Remote returned a status without a join link: $statusDto")

            hostConnectionMethods.connect(
                devEnvironmentId,
                devEnvironmentNames,
                tunnelConnectors,
                immutableStatusToUse,
                hostIdeProcessMetadataFlow.filterIsInstance<IntelliJ>(),
            ).also {
                // The connection returned by `connect` is recorded against the tool's remote
                // channel id.
                toolToConnectionAssociation.registerConnectionForTool(
                    channelId = DtoMappers.toRemote(channelId),
                    connection = it
                )
            }
        }
    }

    /**
     * Parses the version text, for example "AB-123.45": the dash is at index 2, the product code
     * is "AB" and the build number is "123.45". The application type is the first available tool
     * whose product code is "AB", or unknown if none matches. "123.45" with no dash gives an empty
     * product code, an unknown application and build "123.45". Returns null when there is no join
     * link.
     */
    internal fun UnattendedHostStatusDto.toToolStatusObject(): IntelliJ? {
        val currentJoinLink = joinLink ?: return null
        // appVersion is either "<productCode>-<buildNumber>" or just the build number.
        val appVersion = appVersion
        val dashIndex = appVersion.indexOf('-')
        val productCode = appVersion.substring(0, if (dashIndex != -1) dashIndex else 0)

        val (applicationType, buildNumber) = if (dashIndex != -1) {
            val fetchedApplicationType =
                availableToolProvider.state.value.tools.entries.firstOrNull { it.value.tool.intelliJProperties?.productCode == productCode }?.key
            val buildNumberStr = appVersion.substring(dashIndex + 1)

            Pair(fetchedApplicationType, BuildNumber(buildNumberStr))
        } else {
            Pair(null, BuildNumber(appVersion))
        }
        // The controller counts as connected if any project reports it; activity seconds and
        // background tasks come only from the first project. Null projects give false, 0 and
        // false.
        val isControllerConnected = projects?.any { it.controllerConnected } ?: false
        val secondsSinceLastControllerActivity = projects?.firstOrNull()?.secondsSinceLastControllerActivity ?: 0L
        val backgroundTasksRunning = projects?.firstOrNull()?.backgroundTasksRunning ?: false
        return IntelliJ(
            controllerPid = appPid,
            joinLink = currentJoinLink,
            isControllerConnected = isControllerConnected,
            secondsSinceController = secondsSinceLastControllerActivity,
            backgroundTasksRunning = backgroundTasksRunning,
            intelliJApplication = applicationType ?: WellKnownApplications.unknown,
            buildNumber = buildNumber
        )
    }

    /**
     * Holds each channel that has at least one pending launch, from before the lock is taken until
     * the trailing delay ends.
     */
    override val currentlyOpening: MutableStateFlow<Set<ChannelId>> = MutableStateFlow(emptySet())
    /**
     * Used as a concurrent set of pending channel and project pairs, with `Unit` as the
     * placeholder value.
     */
    private val currentlyOpeningChannelIdAndProject = ConcurrentHashMap<Pair<ChannelId, String?>, Unit>()
}
