package com.jetbrains.toolbox.gateway.remote

import kotlinx.serialization.Serializable

/**
 * What the agent tells about the Toolbox it runs: its version.
 */
@Serializable
data class ToolboxInformationData(
  val version: String,
)
