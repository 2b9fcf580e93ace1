/*
 * Describes an MCP server template in one of two forms: Stdio, with user parameters and a stdio
 * server config, or Remote, reached through a URL. Both share the server id and optional display
 * fields. The interface is sealed, so a `when` over it needs only these two branches.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.toolbox.feature.mcp.dxt.DxtServerId
import com.jetbrains.toolbox.feature.mcp.dxt.DxtStdioServerConfig
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.platform.image.internal.Image

sealed interface McpServerTemplateData {
    val serverId: DxtServerId
    /**
     * Every display field may be null, so callers must supply their own fallback.
     */
    val title: String?
    val description: String?
    val image: Image?
    val homepage: String?

    class Stdio(
        override val serverId: DxtServerId,
        override val title: String?,
        override val description: String?,
        override val image: Image?,
        override val homepage: String?,
        val parameters: Map<String, DxtUserConfigParameter>,
        val config: DxtStdioServerConfig,
    ) : McpServerTemplateData

    /**
     * Unlike Stdio, this form carries no user parameters, and only its `url` is required.
     */
    class Remote(
        override val serverId: DxtServerId,
        override val title: String?,
        override val description: String?,
        override val image: Image?,
        override val homepage: String?,
        val url: String,
        val patUrl: String?,
    ) : McpServerTemplateData
}
