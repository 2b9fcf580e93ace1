/*
 * Holds a serializable distribution identifier made of tool id, version name and build number,
 * encoding the two platform types through their named serializers.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.Serializable

/**
 * Data class equality compares all three fields, so two distributions match only when every field
 * agrees.
 */
@Serializable
data class DistributionIdDto(
  @Serializable(with = ToolIdSerializer::class)
  val toolId: ToolId,
  val versionName: String,
  @Serializable(with = BuildNumberSerializer::class)
  val buildNumber: BuildNumber,
)
