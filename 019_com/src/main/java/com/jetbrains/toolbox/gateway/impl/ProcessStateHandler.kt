/*
 * Decides what to do with the processes found in an environment, based on how many report a remote
 * dev status. With exactly one, it hands off to ProcessStatusWatcher and stays there until that
 * watch ends. With more than one, it reports a problem offering to view the environment in
 * Toolbox. With none, it waits and then checks every channel for unattended mode; if none is in
 * that mode, it reports that the IDE is not in remote dev mode.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnection
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.channelIdOrNull

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ProcessStateHandler(
    private val state: ClientConnectionHandlerState,
    private val env: DevEnvironment,
    private val envId: DevEnvironmentId,
    private val toolLauncherService: ToolLauncherService,
    private val interfacesScope: CoroutineContext,
    private val interfaces: RawInterfaces,
    private val forwardedConnection: Ref.ObjectRef<ForwardedConnection?>,
    private val lastSentLink: Ref.ObjectRef<String?>
) {
    suspend fun handle(processStates: List<Pair<ToolProcess, ToolProcessState>>) {
        // Keeps only processes whose state exposes a non-null remote dev status, pairing each
        // process with that status.
        val processesWithRemoteDevStatus = processStates.mapNotNull { (process, state) ->
            (state as? ToolProcessState.MaybeHasRemoteDevStatus)?.remoteDevStatus?.let {
                process to it
            }
        }

        when {
            // Only this branch continues to the channel checks below; the other two return.
            processesWithRemoteDevStatus.isEmpty() -> delay(15.seconds)
            processesWithRemoteDevStatus.size > 1 -> {
                state.issueTracker.reportProblemWithFixes(
                    "There are multiple IDEs running in ${env.name.value}",
                    listOf(state.getViewInToolboxAction(envId)),
                    problemId = "MULTIPLE_IDES_RUNNING"
                )
                return
            }

            else -> {
                // Exactly one process qualifies here, which ProcessStatusWatcher requires.
                ProcessStatusWatcher(
                    processesWithRemoteDevStatus,
                    state,
                    envId,
                    forwardedConnection,
                    interfaces,
                    env,
                    lastSentLink
                ).watch()
                return
            }
        }

        val channelIds = processStates.mapNotNull { (_, state) ->
            state.getChannelIdOrNull()?.let { ChannelId(it) }
        }

        // When any channel is in unattended mode, no problem is reported and handle returns.
        if (!checkIfAnyInUnattendedMode(toolLauncherService, channelIds)) {
            // A restart is offered only when exactly one process is known
            val fix = processStates.singleOrNull()?.first?.let { targetProcess ->
                ProblemFix("Restart IDE in remote development mode", {
                    // Runs in a new scope over interfacesScope, so the restart is not tied to the
                    // caller's coroutine.
                    CoroutineScope(interfacesScope).launch { RestartIdeAction(targetProcess, interfaces, state).restart() }
                })
            }

            state.issueTracker.reportProblemWithFixes(
                "The IDE is not running in remote dev mode",
                listOfNotNull(fix),
                problemId = "IDE_NOT_REM_DEV_HOST"
            )
            return
        }
    }

    /**
     * Checks all channels at once and returns true if any check does; an empty list gives false.
     */
    private suspend fun checkIfAnyInUnattendedMode(toolLauncherService: ToolLauncherService, channelIds: List<ChannelId>): Boolean {
        return coroutineScope {
            channelIds.map { channelId ->
                async {
                    isInUnattendedMode(toolLauncherService, channelId)
                }
            }.awaitAll().any { it }
        }
    }
}
