package com.jetbrains.toolbox.state.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import kotlinx.serialization.Serializable

/** The installed tools as other programs read them from the shared state file. */
@Serializable
data class ToolboxState(
  val version: Int,
  val buildNumber: BuildNumber,
  val apps: List<Tool>,
)

/** One installed tool of the shared state: its channel, ids, name, version and where it runs from. */
@Serializable
data class Tool(
  val channelId: String,
  val tag: String,
  val toolId: String,
  val productCode: String?,
  val displayName: String,
  val version: String,
  val buildNumber: BuildNumber,
  val path: String,
  val path_to_launch: String,
)
