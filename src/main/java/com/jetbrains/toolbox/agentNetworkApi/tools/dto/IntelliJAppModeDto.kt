/*
 * Serializable app mode that an IntelliJ-based IDE reports in its status.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

@Serializable
enum class IntelliJAppModeDto {
  Default,
  RemoteDev,
}
