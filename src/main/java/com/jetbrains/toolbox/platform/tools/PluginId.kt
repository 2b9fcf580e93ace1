package com.jetbrains.toolbox.platform.tools

import kotlinx.serialization.Serializable

/**
 * The id of an IDE plugin as the marketplace and the enterprise settings name it. It serializes as
 * the bare string.
 */
@Serializable
@JvmInline
value class PluginId(val id: String) {
  override fun toString(): String = id
}
