/*
 * Serializable status of a tool's change options, including writability problems.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

@Serializable
enum class ChangeOptionsStatusDto {
  Ok,
  Postponed,
  DirectoryIsNotWritable,
  DirectoryWritabilityUnverified,
}
