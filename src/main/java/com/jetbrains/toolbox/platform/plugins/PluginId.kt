/*
 * Wraps a plugin id string, which rawPluginId and toString return unchanged, serialized as a bare
 * string.
 */
package com.jetbrains.toolbox.platform.plugins

import kotlinx.serialization.Serializable

@Serializable(with = PluginIdSerializer::class)
data class PluginId(val id: String) : HasRawPluginId {
    override val rawPluginId: String
        get() = id

    override fun toString(): String = id
}
