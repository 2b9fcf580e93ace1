package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import kotlinx.serialization.Serializable

@Serializable
sealed interface UserMcpServerConfig {
    /**
     * Represents a configuration for an MCP server, that will be started with a template.
     * The argument key is the argument name; each argument key could have multiple values.
     *
     * @property workingDirectory working dir template argument
     * @property arguments dictionary of the MCP server arguments {argKey, List<argValue>}
     */
    @Serializable
    class StdioTemplateConfig(val workingDirectory: UserMcpConfigArgument?, val arguments: Map<String, List<UserMcpConfigArgument>>) : UserMcpServerConfig

    /**
     * Represents a config for an MCP server started with a command including its arguments and environment variables.
     */
    @Serializable
    class StdioConfig(
        val workingDirectory: UserMcpConfigArgument?,
        val command: String,
        val args: List<UserMcpConfigArgument>,
        val env: Map<String, UserMcpConfigArgument>
    ) : UserMcpServerConfig

    /**
     * Represents a config for a remote MCP server created from a template.
     */
    @Serializable
    class RemoteTemplateConfig : UserMcpServerConfig

    /**
     * Represents a config for an MCP server reached by URL and transport type.
     */
    @Serializable
    class RemoteConfig(val url: String, val transport: McpRemoteServerTransport) : UserMcpServerConfig
}
