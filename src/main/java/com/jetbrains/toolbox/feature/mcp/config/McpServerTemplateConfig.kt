package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.dxt.DxtStdioServerConfig
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter

/**
 * The template configuration for the MCP server, either a local process ([Stdio]) or a remote server ([Remote]).
 */
sealed interface McpServerTemplateConfig {

    /**
     * Local-process template pairing a DxtStdioServerConfig with its user config parameters.
     * Unlike Remote, it has no defaults, so both fields must be supplied.
     */
    class Stdio(
        val parameters: Map<String, DxtUserConfigParameter>,
        val config: DxtStdioServerConfig
    ) : McpServerTemplateConfig

    /**
     * Remote MCP server configuration.
     */
    class Remote(
        val url: String,
        val transport: McpRemoteServerTransport,
        val supportsUnsecured: Boolean = false,
        val supportsAuthorization: Boolean = true,
        val patUrl: String? = null,
        val xGateProxy: Boolean = false
    ) : McpServerTemplateConfig
}
