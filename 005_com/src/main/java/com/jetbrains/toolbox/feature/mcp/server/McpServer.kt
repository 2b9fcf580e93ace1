/*
 * Models an MCP server as a database entity tied one-to-one to an McpHost, holding the SDK Server,
 * a stdio-proxy flag and a name-keyed tool map. Creation goes through new inside a ChangeScope,
 * which makes the host first and then the server pointing at it. Tools start empty and are
 * replaced only through setTools, which also needs a ChangeScope.
 */
package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.feature.mcp.client.McpClientTool
import com.jetbrains.toolbox.feature.mcp.host.McpHost
import com.jetbrains.toolbox.feature.mcp.host.ProjectId
import io.modelcontextprotocol.kotlin.sdk.server.Server

class McpServer(override val eid: EID) : Entity {
  /// 1-1 relationship
  val host: McpHost by hostAttr

  val isStdioProxy: Boolean by isStdioProxyAttr

  val server: Server by serverAttr

  internal val tools: Map<String, McpClientTool> by toolsAttr

  context(_: ChangeScope)
  /**
   * Replaces the whole map rather than merging into it, so callers must pass every tool that
   * should remain.
   */
  internal fun setTools(tools: Map<String, McpClientTool>) {
    this[toolsAttr] = tools
  }

  companion object : EntityType<McpServer>(McpServer::class, ::McpServer) {
    /**
     * UNIQUE lets McpHost.server() resolve at most one server per host, and CASCADE_DELETE removes
     * this server when its host is deleted.
     */
    private val hostAttr = requiredRef<McpHost>("host", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE)

    private val isStdioProxyAttr = requiredTransient<Boolean>("isStdioProxy")

    private val serverAttr = requiredTransient<Server>("server")

    private val toolsAttr = requiredTransient<Map<String, McpClientTool>>("tools")

    // Creates the host entity for the project and a server bound to it, starting with no tools
    context(_: ChangeScope)
    fun new(projectId: ProjectId?, isStdioProxy: Boolean, server: Server): McpServer {
      val host = McpHost.new(projectId)
      return new {
        it.set(hostAttr, host)
        it.set(isStdioProxyAttr, isStdioProxy)
        it.set(serverAttr, server)
        it.set(toolsAttr, emptyMap())
      }
    }

    /**
     * Reverse lookup over hostAttr that returns null when no server references this host.
     */
    fun McpHost.server(): McpServer? = hostAttr.entity(this)
  }
}
