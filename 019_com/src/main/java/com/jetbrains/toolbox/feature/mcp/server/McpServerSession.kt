/*
 * Models one MCP server session as a database entity that links an auth record to a newly created
 * host. It also holds the live server session and maps of client resources and tools. The
 * companion's new creates the host and the entity in the same change, with both maps empty. The
 * setters later replace those maps whole. Two extension lookups follow the references back from an
 * auth or a host to its sessions.
 */
package com.jetbrains.toolbox.feature.mcp.server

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
import io.modelcontextprotocol.kotlin.sdk.server.ServerSession

class McpServerSession(override val eid: Int) : Entity {
  val auth: BuiltinMcpServerAuth by authAttr
  val host: McpHost by hostAttr
  val isStdioProxy: Boolean by isStdioProxyAttr
  val session: ServerSession by sessionAttr
  internal val resources: Map<String, McpClientResource> by resourcesAttr
  internal val tools: Map<String, McpClientTool> by toolsAttr

  context(_: ChangeScope)
  /**
   * Replaces the whole map rather than merging into it; the ChangeScope context means it can only
   * run inside a change.
   */
  internal fun setResources(resources: Map<String, McpClientResource>) {
    this[resourcesAttr] = resources
  }

  context(_: ChangeScope)
  internal fun setTools(tools: Map<String, McpClientTool>) {
    this[toolsAttr] = tools
  }

  companion object : EntityType<McpServerSession>(McpServerSession::class, ::McpServerSession) {
    /**
     * Many sessions may share one auth, and with CASCADE_DELETE_BY a session is removed when its
     * auth entity is deleted.
     */
    private val authAttr = requiredRef<BuiltinMcpServerAuth>("auth", RefFlags.CASCADE_DELETE_BY)
    // Each session owns exactly one host, which is removed together with the session
    private val hostAttr = requiredRef<McpHost>("host", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE)
    private val isStdioProxyAttr = requiredTransient<Boolean>("isStdioProxy")
    private val sessionAttr = requiredTransient<ServerSession>("session")
    private val resourcesAttr = requiredTransient<Map<String, McpClientResource>>("resources")
    private val toolsAttr = requiredTransient<Map<String, McpClientTool>>("tools")

    context(_: ChangeScope)
    fun new(
      auth: BuiltinMcpServerAuth,
      projectId: String?,
      isStdioProxy: Boolean,
      session: ServerSession,
    ): McpServerSession {
      // The host is created in the caller's change scope before the session, so both land in the
      // same change.
      val host = McpHost.new(projectId)
      return new {
        it[authAttr] = auth
        it[hostAttr] = host
        it[isStdioProxyAttr] = isStdioProxy
        it[sessionAttr] = session
        // Every required attribute must be set at creation, so both maps start empty until
        // setResources and setTools fill them.
        it[resourcesAttr] = emptyMap()
        it[toolsAttr] = emptyMap()
      }
    }

    fun BuiltinMcpServerAuth.serverSessions(): Set<McpServerSession> =
      authAttr.entities(this)

    /**
     * Returns null when no session references this host; UNIQUE on hostAttr allows at most one.
     */
    fun McpHost.serverSession(): McpServerSession? =
      hostAttr.entity(this)
  }
}
