/*
 * Stores each MCP server as a database entity that links an auth entity, its own host, the SDK
 * Server object, a stdio-proxy flag and maps of resources and tools. Servers are created only
 * through new inside a ChangeScope, and new also creates the host. The maps start empty and are
 * replaced whole through the setters, which also require a ChangeScope. Companion lookups find
 * servers by auth or by host.
 */
package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.feature.mcp.client.McpClientResource
import com.jetbrains.toolbox.feature.mcp.client.McpClientTool
import com.jetbrains.toolbox.feature.mcp.host.McpHost

import io.modelcontextprotocol.kotlin.sdk.server.Server

class McpServer(override val eid: Int) : Entity {
  private val auth: BuiltinMcpServerAuth by authAttr
  val host: McpHost by hostAttr
  val isStdioProxy: Boolean by isStdioProxyAttr
  val server: Server by serverAttr

  internal val resources: Map<String, McpClientResource> by resourcesAttr

  context(_: ChangeScope)
  /**
   * Replaces the whole map rather than merging into it.
   */
  internal fun setResources(resources: Map<String, McpClientResource>) {
    this[resourcesAttr] = resources
  }

  internal val tools: Map<String, McpClientTool> by toolsAttr

  context(_: ChangeScope)
  internal fun setTools(tools: Map<String, McpClientTool>) {
    this[toolsAttr] = tools
  }

  companion object : EntityType<McpServer>(McpServer::class, ::McpServer) {
    /**
     * Several servers can share one auth, which is why servers() returns a set.
     */
    private val authAttr: Attributes<McpServer>.Required<BuiltinMcpServerAuth> =
      requiredRef("auth", RefFlags.CASCADE_DELETE_BY)
    /**
     * Marked UNIQUE, matching server(), which returns at most one server for a host.
     */
    private val hostAttr: Attributes<McpServer>.Required<McpHost> =
      requiredRef("host", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE)
    private val isStdioProxyAttr: Attributes<McpServer>.Required<Boolean> = requiredTransient("isStdioProxy")
    private val serverAttr: Attributes<McpServer>.Required<Server> = requiredTransient("server")

    private val resourcesAttr: Attributes<McpServer>.Required<Map<String, McpClientResource>> =
      requiredTransient("resources")
    private val toolsAttr: Attributes<McpServer>.Required<Map<String, McpClientTool>> = requiredTransient("tools")

    context(_: ChangeScope)
    fun new(auth: BuiltinMcpServerAuth, projectId: String?, isStdioProxy: Boolean, server: Server): McpServer {
      // Each call creates a fresh host, so a new server never reuses an existing host.
      val host = McpHost.new(projectId)
      return new {
        it[authAttr] = auth
        it[hostAttr] = host
        it[isStdioProxyAttr] = isStdioProxy
        it[serverAttr] = server

        // The maps start empty so these required attributes always have a value before
        // setResources or setTools replaces them.
        it[resourcesAttr] = emptyMap()
        it[toolsAttr] = emptyMap()
      }
    }

    fun BuiltinMcpServerAuth.servers(): Set<McpServer> = entities(authAttr, this)
    /**
     * Returns null when no server refers to this host.
     */
    fun McpHost.server(): McpServer? = entity(hostAttr, this)
  }
}
