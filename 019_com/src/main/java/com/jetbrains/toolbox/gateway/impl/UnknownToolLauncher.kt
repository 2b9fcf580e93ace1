package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId

internal class UnknownToolLauncher(private val interfaces: RawInterfaces, private val state: ClientConnectionHandlerState) {
    // Launches the requested IDE channel as an unknown application and waits for the launch to finish
    suspend fun launch() {
        val deferred = interfaces.toolLaunchManager.launchTool(
            ChannelId(state.targetEnvironment.targetIde),
            WellKnownApplications.unknown
        )

        // await suspends until the launch completes and rethrows its failure to the caller.
        deferred.await()
    }
}
