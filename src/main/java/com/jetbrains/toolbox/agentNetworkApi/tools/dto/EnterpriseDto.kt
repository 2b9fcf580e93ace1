package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/**
 * Set when the tool is managed by an organization; the notification tells about its deadline.
 */
@Serializable
data class EnterpriseDto(
  val notification: Notification?,
) {
  @Serializable
  data class Notification(
    val isExpired: Boolean,
    val deadline: Int,
    val description: String,
  )
}
