package com.jetbrains.toolbox.platform.tools

import kotlinx.serialization.Serializable

/**
 * The id of a tool as the feed names it ("IDEA-U", "Rider", ...). It serializes as the bare string.
 */
@Serializable
@JvmInline
value class ToolId(val value: String) {
  override fun toString(): String = value
}
