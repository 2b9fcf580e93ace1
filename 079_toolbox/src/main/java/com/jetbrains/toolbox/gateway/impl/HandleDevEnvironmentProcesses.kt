/*
 * Inspects the processes of a dev environment to find the one IDE backend that reports a remote
 * dev status. If no process reports one, it raises a problem with an optional restart fix. If
 * several report one, it raises a multiple-IDE problem. With exactly one, it hands each link
 * refresh request, together with that backend's status, to refresh.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnection
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The function returns right after reporting a problem. Only the single-backend path suspends,
 * collecting link refresh requests until the caller's coroutine is cancelled. The two refs are
 * passed on to refresh, so changes to them persist from one request to the next.
 */
internal suspend fun handleDevEnvironmentProcesses(
    handler: ClientConnectionHandlerState,
    env: DevEnvironment,
    envId: DevEnvironmentId,
    toolLauncherService: ToolLauncherService,
    interfacesScope: CoroutineContext,
    interfaces: RawInterfaces,
    forwardedConnectionRef: Ref.ObjectRef<ForwardedConnection>,
    lastSentLinkRef: Ref.ObjectRef<String>,
    processes: List<Pair<ToolProcess, ToolProcessState>>
) {
    // With zero or more than one IDE running in remote dev mode,
    // the user has to fix the situation manually.
    val remoteDevStatusOfProcesses = processes.mapNotNull { (p, s) ->
        when (s) {
            is ToolProcessState.MaybeHasRemoteDevStatus -> s.remoteDevStatus?.let { p to it }
            else -> null
        }
    }
    if (remoteDevStatusOfProcesses.isEmpty()) {
        val noRemoteDevModeIssue = "The IDE is not running in remote dev mode"
        // Processes whose state has no channel id are skipped.
        val channelIds = processes.mapNotNull { (_, s) ->
            s.channelIdOrNull?.let { ChannelId(it) }
        }
        // The launcher service is queried once per channel, one channel after another.
        val channelStatuses = channelIds
            .map { DtoMappers.toUnattendedHostStatus(toolLauncherService.legacyStatus(DtoMappers.toRemote(it))) }
        // Only an explicit true counts; a null unattendedMode is treated as not unattended.
        val hasUnattendedChannel = channelStatuses.any { it.unattendedMode == true }
        // A host in unattended mode is not reported; otherwise offer a restart in remote dev mode.
        if (!hasUnattendedChannel) {
            // A restart fix is offered only when exactly one process exists. With zero or several
            // processes, the problem is reported with an empty fix list.
            val restartOption = processes.singleOrNull()?.let { (p, _) ->
                ProblemFix(
                    "Restart IDE in remote development mode",
                    {
                        // The restart runs in a new scope built from interfacesScope, not in this
                        // function's coroutine, which has already returned by the time the fix is
                        // chosen.
                        CoroutineScope(interfacesScope).launch {
                            restartIdeInRemoteDevMode(p, interfaces, handler)
                        }
                    }
                )
            }

            handler.issueTracker.reportProblemWithFixes(
                message = noRemoteDevModeIssue,
                fixes = listOfNotNull(restartOption),
                id = "IDE_NOT_REM_DEV_HOST"
            )

        }
        return
    }

    // With several backends, the only fix offered is viewing the environment in Toolbox.
    if (remoteDevStatusOfProcesses.size > 1) {
        val viewInTB = handler.getViewInToolboxAction(envId)
        handler.issueTracker.reportProblemWithFixes(
            message = "There are multiple IDEs running in ${env.name.value}",
            fixes = listOf(viewInTB),
            id = "MULTIPLE_IDES_RUNNING"
        )
        return
    }

    // single() cannot throw here, because both checks above leave exactly one entry.
    val (_, backendStatus) = remoteDevStatusOfProcesses.single()

    // With collectLatest, a new request cancels a refresh that is still running, so only the
    // newest request completes.
    handler.linkRefreshFlow.collectLatest { refreshLinkRequest ->
        refresh(
            refreshLinkRequest,
            backendStatus,
            handler,
            forwardedConnectionRef,
            interfaces,
            env,
            lastSentLinkRef
        )
    }
}
