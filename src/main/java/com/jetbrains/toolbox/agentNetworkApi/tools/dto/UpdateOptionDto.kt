package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/**
 * One choice of the "update to" setting of a tool.
 */
@Serializable
data class UpdateOptionDto(
  val order: Int,
  val text: String,
  val description: String,
  val warning: Boolean,
  val avoidBetterQualities: Boolean,
)
