/*
 * Records one MCP server session as a database entity that links an auth record, a freshly created
 * McpHost, a ServerSession object and the session's client resources and tools. Sessions are
 * created through new inside a change scope and found again by auth or by host. Resource and tool
 * maps start empty and are only replaced as a whole, through the setters, inside a change scope.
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
import com.jetbrains.toolbox.tools.model.ProjectId
import io.modelcontextprotocol.kotlin.sdk.server.ServerSession

class McpServerSession(override val eid: Int) : Entity {
  companion object : EntityType<McpServerSession>(McpServerSession::class, ::McpServerSession) {
    context(_: ChangeScope)
    fun new(
      auth: BuiltinMcpServerAuth,
      projectId: String?,
      isStdioProxy: Boolean,
      session: ServerSession,
    ): McpServerSession {
      // The host is created in the same change as the session. A null projectId gives a host with
      // no ProjectId.
      val host = McpHost.new(
        projectId = projectId?.let(::ProjectId)
      )
      return new {
        it[authAttr] = auth
        it[hostAttr] = host
        it[isStdioProxyAttr] = isStdioProxy
        it[sessionAttr] = session
        // Required attributes must all be set at creation, so both maps start empty rather than
        // absent.
        it[resourcesAttr] = emptyMap()
        it[toolsAttr] = emptyMap()
      }
    }

    fun serverSessions(auth: BuiltinMcpServerAuth): Set<McpServerSession> = authAttr.entities(auth)
    /**
     * Returns null when no session refers to the host. Because hostAttr is unique, there is at
     * most one match.
     */
    fun serverSession(host: McpHost): McpServerSession? = hostAttr.entity(host)

    private val authAttr = requiredRef<BuiltinMcpServerAuth>("auth", RefFlags.CASCADE_DELETE_BY)

    // each host belongs to at most one session
    private val hostAttr = requiredRef<McpHost>("host", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE)

    private val isStdioProxyAttr = requiredTransient<Boolean>("isStdioProxy")
    private val sessionAttr = requiredTransient<ServerSession>("session")
    private val resourcesAttr = requiredTransient<Map<String, McpClientResource>>("resources")
    private val toolsAttr = requiredTransient<Map<String, McpClientTool>>("tools")
  }

  val auth: BuiltinMcpServerAuth by authAttr
  val host: McpHost by hostAttr
  val isStdioProxy: Boolean by isStdioProxyAttr
  val session: ServerSession by sessionAttr

  internal val resources: Map<String, McpClientResource> by resourcesAttr

  context(_: ChangeScope)
  /**
   * Replaces the whole map. Callers merge any earlier entries themselves.
   */
  internal fun setResources(resources: Map<String, McpClientResource>) {
    this[resourcesAttr] = resources
  }

  internal val tools: Map<String, McpClientTool> by toolsAttr

  context(_: ChangeScope)
  internal fun setTools(tools: Map<String, McpClientTool>) {
    this[toolsAttr] = tools
  }
}
