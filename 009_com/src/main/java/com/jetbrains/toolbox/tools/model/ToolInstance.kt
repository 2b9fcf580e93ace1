/*
 * Serializable value that pairs a Channel with its InstalledTool; the nested Factory object is
 * empty.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class ToolInstance(
  val channel: Channel,
  val tool: InstalledTool
) {
  object Factory
}
