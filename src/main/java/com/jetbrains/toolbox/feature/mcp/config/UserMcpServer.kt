/*
 * Models a user-configured MCP server as a durable Rhizome DB entity holding an active flag, an
 * optional template id, an optional title, a required server config and an optional reference to a
 * remote auth config. The companion declares these attributes, and the properties of each instance
 * read them by delegation. Every creation or mutation needs a ChangeScope. Servers built from a
 * template record its DxtServerId, while custom servers leave it null.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.feature.mcp.dxt.DxtServerId
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

import kotlinx.serialization.builtins.serializer

class UserMcpServer(override val eid: Int) : Entity {
  companion object : DurableEntityType<UserMcpServer>(UserMcpServer::class, ::UserMcpServer) {

    /**
     * Defaults to true, so newly created servers start active even though newServer never sets
     * this attribute.
     */
    private val activeAttr                   = requiredValue("active", Boolean.serializer()) { true }

    /**
     * The UNIQUE index allows at most one server per template id, which is what lets userMcpServer
     * return a single entity or null.
     */
    private val serverTemplateIdAttr         = optionalValue("serverTemplateId", DxtServerId.serializer(), Indexing.UNIQUE)
    private val titleAttr                    = optionalValue("title", String.serializer())
    private val serverConfigAttr             = requiredValue("serverConfig", UserMcpServerConfig.serializer())
    /**
     * With CASCADE_DELETE, deleting the server also deletes its referenced auth config.
     */
    private val remoteServerAuthConfigAttr   = optionalRef<RemoteServerAuthConfig>("remoteTemplateConfig", RefFlags.CASCADE_DELETE)

    fun userMcpServer(serverTemplateId: DxtServerId): UserMcpServer? {
      return entity(serverTemplateIdAttr, serverTemplateId)
    }

    context(_: ChangeScope)
    /**
     * Every variant is tagged with toolboxStorageKey and differs only in template id and config
     * type.
     */
    private fun newServer(templateId: DxtServerId?, title: String?, serverConfig: UserMcpServerConfig) = new {
      it[Durable.storageKeyAttr] = toolboxStorageKey
      it[serverTemplateIdAttr] = templateId
      it[titleAttr] = title
      it[serverConfigAttr] = serverConfig
    }

    context(_: ChangeScope)
    fun newStdio(templateId: DxtServerId, title: String?, serverConfig: UserMcpServerConfig.StdioTemplateConfig) = newServer(templateId, title, serverConfig)
    context(_: ChangeScope)
    fun newCustomStdio(title: String?, serverConfig: UserMcpServerConfig.StdioConfig) = newServer(null, title, serverConfig)
    context(_: ChangeScope)
    /**
     * Remote template servers start with a default-constructed RemoteTemplateConfig instead of
     * caller-supplied settings.
     */
    fun newRemote(templateId: DxtServerId, title: String? = null) = newServer(templateId, title, UserMcpServerConfig.RemoteTemplateConfig())
    context(_: ChangeScope)
    fun newCustomRemote(title: String?, serverConfig: UserMcpServerConfig.RemoteConfig) = newServer(null, title, serverConfig)
  }

  val isActive: Boolean by activeAttr

  context(_: ChangeScope)
  fun setActive(active: Boolean) { this[activeAttr] = active }

  val serverTemplateId: DxtServerId? by serverTemplateIdAttr
  val title: String? by titleAttr
  val serverConfig: UserMcpServerConfig by serverConfigAttr

  val remoteServerAuthConfig: RemoteServerAuthConfig? by remoteServerAuthConfigAttr

  /**
   * Returns null for custom servers, whose template id is null, or when no template matches the
   * stored id.
   */
  fun findTemplate(): McpServerTemplate? = serverTemplateId?.let { McpServerTemplate.mcpServerTemplate(it) }

  context(_: ChangeScope)
  fun setRemoteServerAuthConfig(authConfig: RemoteServerAuthConfig) {
    // the previous auth config is deleted before the new one is attached
    getOptional(remoteServerAuthConfigAttr)?.delete()
    this[remoteServerAuthConfigAttr] = authConfig
  }
}
