package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcess
import kotlinx.coroutines.flow.first

/**
 * Shuts down the current process of the specific tool, waits until it has terminated,
 * then launches the "unknown" application on the target IDE's channel.
 */
suspend fun shutDownToolProcess(
    targetProcess: ToolProcess,
    toolboxApi: RawInterfaces,
    state: ClientConnectionHandlerState
) {
    targetProcess.shutdown(false)
    // Suspends until the state flow emits a Terminated state, so the launch below starts only
    // after the old process has ended.
    targetProcess.state.first { isTerminated(it) }
    toolboxApi.toolLaunchManager
        .launchTool(ChannelId(state.targetEnvironment.targetIde), WellKnownApplications.unknown)
        .await()
}
