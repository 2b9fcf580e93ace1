/*
 * Represents a pending request to add a remote MCP server from a template, kept only in transient
 * attributes. new() creates it, currentRequest() finds it again by template id, and markError()
 * can flag it.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.feature.mcp.dxt.DxtServerId

class RemoteServerRequest(override val eid: EID) : Entity {
  val templateId: DxtServerId by templateIdAttr

  val templateConfig: McpServerTemplateConfig.Remote by templateConfigAttr

  val title: String? by titleAttr

  val accessToken: String? by accessTokenAttr

  val isError: Boolean by errorAttr

  context(_: ChangeScope)
  fun markError() {
    this[errorAttr] = true
  }

  companion object : EntityType<RemoteServerRequest>(RemoteServerRequest::class, ::RemoteServerRequest) {
    /**
     * UNIQUE indexing makes templateId a lookup key, so currentRequest() resolves at most one
     * request per template.
     */
    private val templateIdAttr = requiredTransient<DxtServerId>("templateId", Indexing.UNIQUE)

    private val templateConfigAttr = requiredTransient<McpServerTemplateConfig.Remote>("templateConfig")

    private val titleAttr = optionalTransient<String>("title")

    /**
     * The token is kept as a plain String, unlike the StringSecret used by RemoteServerAuthConfig.
     */
    private val accessTokenAttr = optionalTransient<String>("access_token")

    /**
     * The flag is required, so new() must set it to false explicitly. markError() is the only
     * shown way to set it to true.
     */
    private val errorAttr = requiredTransient<Boolean>("error")

    context(_: ChangeScope)
    fun new(templateId: DxtServerId, templateConfig: McpServerTemplateConfig.Remote, title: String?, accessToken: String?): RemoteServerRequest {
      return new {
        it[templateIdAttr] = templateId
        it[titleAttr] = title
        it[templateConfigAttr] = templateConfig
        it[accessTokenAttr] = accessToken
        it[errorAttr] = false
      }
    }

    /**
     * Returns null when no request with this template id exists.
     */
    fun currentRequest(serverTemplateId: DxtServerId): RemoteServerRequest? = templateIdAttr.entity(serverTemplateId)
  }
}
