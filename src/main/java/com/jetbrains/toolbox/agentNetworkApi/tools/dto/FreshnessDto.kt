/*
 * Serializable freshness states of a tool, from Unseen to Installed.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

@Serializable
enum class FreshnessDto {
  Unseen,
  Revealed,
  Explored,
  Installed,
}
