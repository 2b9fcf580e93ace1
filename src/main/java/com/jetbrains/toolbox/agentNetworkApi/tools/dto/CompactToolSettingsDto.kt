/*
 * Serializable compact tool settings carrying only an optional custom name.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

@Serializable
data class CompactToolSettingsDto(
  val customName: String?,
)
