package com.jetbrains.toolbox.agentNetworkApi.commandExecutor.dto

import kotlinx.serialization.Serializable

/**
 * DTO for the result of executing a command.
 */
@Serializable
data class CommandExecutionResultDto(
  val stdout: String,
  val stderr: String,
  val exitCode: Int,
)
