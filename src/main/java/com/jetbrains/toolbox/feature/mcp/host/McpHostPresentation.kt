/*
 * Display data for an MCP host: a name and an optional icon key, whose serializer must be supplied
 * at runtime.
 */
package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.toolbox.platform.image.ImageKey
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class McpHostPresentation(
    val name: String,
    val icon: @Contextual ImageKey? = null,
)
