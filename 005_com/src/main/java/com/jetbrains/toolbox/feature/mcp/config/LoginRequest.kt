/*
 * Records a browser login requested by a remote MCP server as a database entity, keyed by that
 * server's id. Creating a request or flagging it as failed needs a ChangeScope, but looking one up
 * by server id does not.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.feature.mcp.dxt.DxtServerId

/**
 * An entity that signifies that a browser-based authentication was requested by an MCP server.
 */
class LoginRequest(override val eid: EID) : Entity {
  val serverId: DxtServerId by serverIdAttr

  val title: String? by titleAttr

  val template: McpServerTemplateData.Remote by templateAttr

  /**
   * If true, handling of this login request has failed
   */
  val isError: Boolean by errorAttr

  context(_: ChangeScope)
  fun markError() {
    this.set(errorAttr, true)
  }

  companion object : EntityType<LoginRequest>(LoginRequest::class, ::LoginRequest) {

    /**
     * Unique indexing makes the server id a key, so currentLoginRequest resolves at most one
     * request per server.
     */
    private val serverIdAttr = requiredTransient<DxtServerId>("serverId", indexing = Indexing.UNIQUE)

    private val titleAttr = optionalTransient<String>("title")

    private val templateAttr = requiredTransient<McpServerTemplateData.Remote>("template")

    private val errorAttr = requiredTransient<Boolean>("error")

    context(_: ChangeScope)
    fun new(title: String?, template: McpServerTemplateData.Remote): LoginRequest {
      return new {
        // The key comes from the template, so callers never pass the server id separately.
        it.set(serverIdAttr, template.serverId)
        it.set(titleAttr, title)
        it.set(templateAttr, template)
        // The error flag starts false, and markError is the only shown way it becomes true.
        it.set(errorAttr, false)
      }
    }

    fun currentLoginRequest(serverId: DxtServerId): LoginRequest? {
      return serverIdAttr.entity(serverId)
    }
  }
}
