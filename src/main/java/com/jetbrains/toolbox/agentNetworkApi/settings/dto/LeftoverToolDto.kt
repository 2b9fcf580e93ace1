package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.Serializable

/**
 * Data transfer object representing a leftover Toolbox entry for a specific tool version.
 */
@Serializable
data class LeftoverToolDto(
    @Serializable(with = ToolIdSerializer::class) val toolId: ToolId,
    val displayName: String,
    val version: String
)
