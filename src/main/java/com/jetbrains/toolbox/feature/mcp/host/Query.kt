/*
 * Queries over the MCP host's state: the active user servers, the user server behind a client
 * connection, and a merged tool table for every client linked to the host. A tool name offered by
 * only one client keeps its plain name. A name offered by several clients is instead exposed once
 * per client, with that connection's prefix prepended so each copy can be addressed separately.
 */
package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.toolbox.feature.mcp.client.McpClient
import com.jetbrains.toolbox.feature.mcp.client.McpClientConnection
import com.jetbrains.toolbox.feature.mcp.client.McpClientTool
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.tools.model.ProjectId

import fleet.kernel.rete.Query
import fleet.kernel.rete.each
import fleet.kernel.rete.filter

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

import org.tinylog.kotlin.Logger

internal fun activeUserMcpServers(): Query<Any, UserMcpServer> {
  return each(UserMcpServer).filter { it.isActive }
}

internal fun McpClientConnection.userMcpServer(): UserMcpServer? {
  return McpHostServerLink.hostServerLink(this)?.userServer
}

internal fun tools(host: McpHost): Map<String, McpClientTool> {
  // tool name -> all tools with that name across clients
  val multiMap = buildMap<String, PersistentList<McpClientTool>> {
    for (client in clients(host)) {
      for (tool in client.tools) {
        val existing = this[tool.name] ?: persistentListOf()
        put(tool.name, existing.add(McpClientTool(client, tool)))
      }
    }
  }
  return buildMap<String, McpClientTool> {
    for ((toolName, tools) in multiMap) {
      check(tools.isNotEmpty())
      if (tools.size == 1) {
        check(put(toolName, tools.single()) == null)
        continue
      }
      // ambiguous names are exposed with the client's prefix
      for (clientTool in tools) {
        val nameWithPrefix = clientTool.client.connection.toolNamePrefix + toolName
        // A prefixed name is skipped when it equals a name that only one tool already uses. For
        // example, prefix "a_" plus "run" clashes with an existing unique tool called "a_run".
        if (nameWithPrefix in multiMap && multiMap[nameWithPrefix]?.size == 1) {
          Logger.warn(
            "Tool names '$toolName' and '$nameWithPrefix' are already taken. The tool will not be available. Description: ${clientTool.tool.description}"
          )
          continue
        }
        check(put(nameWithPrefix, clientTool) == null)
      }
    }
  }
}

private fun clients(host: McpHost): List<McpClient> {
  // Links without a client connection are skipped, so their tools are absent from the table.
  return McpHostServerLink.hostServerLinks(host).mapNotNull { link -> link.clientConnection?.client }
}

internal fun ProjectId.projectPath(): String {
  return value
}
