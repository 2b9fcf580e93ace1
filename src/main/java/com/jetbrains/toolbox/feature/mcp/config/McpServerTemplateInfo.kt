package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.toolbox.platform.image.internal.Image

/**
 * Descriptive information about an MCP server template.
 */
class McpServerTemplateInfo(
    val title: String?,
    val description: String?,
    val image: Image?,
    val homepage: String?
)
