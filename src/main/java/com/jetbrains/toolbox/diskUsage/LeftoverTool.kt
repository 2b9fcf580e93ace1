package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.Serializable

/**
 * Represents a leftover tool.
 *
 * @property toolId Unique tool identifier.
 * @property displayName Human-readable tool name.
 * @property version Version string.
 */
@Serializable
data class LeftoverTool(
  @Serializable(with = ToolIdSerializer::class)
  val toolId: ToolId,
  val displayName: String,
  val version: String,
) {
  /**
   * The name and version are joined by one space, so an empty version leaves a trailing space.
   */
  val fullName: String
    get() = "$displayName $version"
}
