package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * Launches the "unknown" application on the target IDE's channel and waits for the launch to complete.
 */
suspend fun launchUnknownTool(
    toolboxApi: RawInterfaces,
    state: ClientConnectionHandlerState
) {
    // Awaiting the launch makes callers resume only after the unknown application's launch on this
    // channel has completed.
    toolboxApi.toolLaunchManager
        .launchTool(ChannelId(state.targetEnvironment.targetIde), WellKnownApplications.unknown)
        .await()
}
