package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/**
 * Where a tool is installed: the full path and the shorter form shown to the user.
 */
@Serializable
data class InstallLocationDto(
  val fullPath: String,
  val displayPath: String,
)
