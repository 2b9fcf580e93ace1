/*
 * Models a serializable launch outcome as a sealed pair, so a when over it stays exhaustive:
 * success carries a status, failure a text reason.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AirStatusDto
import kotlinx.serialization.Serializable

@Serializable
sealed interface AirLaunchResult {
    @Serializable
    class Success(val status: AirStatusDto) : AirLaunchResult

    @Serializable
    class Failure(val reason: String) : AirLaunchResult
}
