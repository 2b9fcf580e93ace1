/*
 * Serializable record of one installation's channel id, display name and path.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class InstallationRecord(
  val channelId: String,
  val displayName: String,
  val installPath: String,
)
