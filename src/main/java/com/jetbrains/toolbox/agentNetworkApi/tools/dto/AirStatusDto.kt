/*
 * Serializable data carrier pairing nullable workspace, link and error strings with a list of
 * nested user records.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/**
 * The users list defaults to empty, so input that omits it still decodes.
 */
@Serializable
data class AirStatusDto(
    val workspaceId: String?,
    val link: String?,
    val error: String?,
    val users: List<UserInfoDto> = emptyList()
) {

  /**
   * Every field of a user entry has no default, so each must be present when decoded.
   */
  @Serializable
  data class UserInfoDto(
      val name: String,
      val firstSeenUTC: Long,
      val lastSeenUTC: Long,
      val gone: Boolean
  )
}
