package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/**
 * The status of a running Fleet instance: its workspace, join link or error, and who is in it.
 */
@Serializable
data class FleetStatusDto(
  val workspaceId: String?,
  val link: String?,
  val error: String?,
  val users: List<UserInfoDto>,
) {
  @Serializable
  data class UserInfoDto(
    val name: String,
    val firstSeenUTC: Long,
    val lastSeenUTC: Long,
    val gone: Boolean,
  )
}
