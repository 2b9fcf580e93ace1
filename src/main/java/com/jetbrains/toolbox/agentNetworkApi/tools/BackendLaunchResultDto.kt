package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import kotlinx.serialization.Serializable

/**
 * The answer to a backend launch: started, started by an older agent that reports the status of
 * the backend at once, or failed.
 */
@Serializable
sealed interface BackendLaunchResultDto {
  @Serializable
  data object Success : BackendLaunchResultDto

  @Serializable
  data class LegacySuccess(val status: UnattendedHostStatusDto) : BackendLaunchResultDto

  @Serializable
  data class Failure(val reason: String) : BackendLaunchResultDto
}
