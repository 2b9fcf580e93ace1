/*
 * Serializable outcome of a Fleet launch: a success carrying its FleetStatus, or a failure with a
 * reason text.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.fleet.FleetStatus
import kotlinx.serialization.Serializable

@Serializable
sealed interface FleetLaunchResult {
    @Serializable
    class Success(val status: FleetStatus) : FleetLaunchResult
    @Serializable
    class Failure(val reason: String) : FleetLaunchResult
}
