/*
 * Restarts the IDE on the requested channel.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcess

import kotlinx.coroutines.flow.first

internal class RestartIdeAction(
    private val targetProcess: ToolProcess,
    private val interfaces: RawInterfaces,
    private val state: ClientConnectionHandlerState
) {
    suspend fun restart() {
        // The old process is asked to shut down without force, and the new launch starts only
        // after its state matches the ready state.
        targetProcess.shutdown(forceful = false)
        targetProcess.state.first { it.matchesReadyState() }

        val deferred = interfaces.toolLaunchManager.launchTool(
            ChannelId(state.targetEnvironment.targetIde),
            WellKnownApplications.unknown
        )

        // Suspends until the launch has finished.
        deferred.await()
    }
}
