package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.plugins.HasRawPluginId
import kotlinx.serialization.Serializable

/**
 * The id of a remote development plugin (an environment provider).
 */
@Serializable
@JvmInline
value class PluginId(val value: String) : HasRawPluginId {
  override val rawPluginId: String
    get() = value

  override fun toString(): String = value
}
