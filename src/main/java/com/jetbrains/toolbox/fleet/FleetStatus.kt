package com.jetbrains.toolbox.fleet

import kotlinx.serialization.Serializable

/**
 * A running Fleet workspace: its [url], an [error] when it reports one, and the [users] in it.
 */
@Serializable
data class FleetStatus(
  val workspaceId: String,
  val url: String,
  val error: String?,
  val users: List<UserInfo>,
) {
  /**
   * A user of the workspace; the times are UTC epoch milliseconds, and [gone] once the user left.
   */
  @Serializable
  data class UserInfo(val name: String, val firstSeenUTC: Long, val lastSeenUTC: Long, val gone: Boolean)
}
