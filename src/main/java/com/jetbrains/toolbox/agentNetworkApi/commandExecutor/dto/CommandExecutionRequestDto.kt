/*
 * Models a request to run either a script string or an argument-list command, as serializable
 * sealed variants that each carry environment variables.
 */
package com.jetbrains.toolbox.agentNetworkApi.commandExecutor.dto

import kotlinx.serialization.Serializable

@Serializable
sealed interface CommandExecutionRequestDto {
  /**
   * Maps variable names to values; both variants must supply it.
   */
  val environment: Map<String, String>

  @Serializable
  data class Script(
    val script: String,
    override val environment: Map<String, String>,
  ) : CommandExecutionRequestDto

  @Serializable
  data class Command(
    val command: List<String>,
    override val environment: Map<String, String>,
  ) : CommandExecutionRequestDto
}
