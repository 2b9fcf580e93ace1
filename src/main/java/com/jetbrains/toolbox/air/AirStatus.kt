package com.jetbrains.toolbox.air

/**
 * What a running Air instance reports: its workspace, the link to it, an error (null when it runs
 * fine) and who uses it.
 */
data class AirStatus(
  val workspaceId: String?,
  val link: String?,
  val error: String?,
  val users: List<UserInfo> = emptyList(),
) {
  /** A user of the workspace; the times are UTC epoch milliseconds. */
  data class UserInfo(
    val name: String,
    val firstSeenUTC: Long,
    val lastSeenUTC: Long,
    val gone: Boolean,
  )
}
