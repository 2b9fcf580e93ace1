/*
 * Contract for adding a remote MCP server from template data, where id and token may be null.
 */
package com.jetbrains.toolbox.feature.mcp.config

interface UserMcpServers {
    fun addRemoteServer(id: String?, remote: McpServerTemplateData.Remote, authToken: String?)
}
