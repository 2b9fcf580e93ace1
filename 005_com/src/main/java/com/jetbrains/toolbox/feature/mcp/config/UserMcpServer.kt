/*
 * Stores each user-configured MCP server as a durable entity with an active flag, a unique server
 * id, an optional title and a config. Servers are created inside a change scope through new, which
 * also sets the toolbox storage key. newRemoteServer builds one from a remote template and links
 * its auth token secret to it. Reads go through the unique id index or the template lookup.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.feature.mcp.dxt.DxtServerId
import com.jetbrains.toolbox.platform.keychain.KeychainSecret
import com.jetbrains.toolbox.rhizome.Retractor
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

import kotlinx.serialization.builtins.serializer

import kotlin.uuid.Uuid

class UserMcpServer(override val eid: EID) : Entity {
    companion object : DurableEntityType<UserMcpServer>(UserMcpServer::class, ::UserMcpServer) {
        /**
         * Defaults to true, and new never assigns it, so every new server starts active.
         */
        private val activeAttr = requiredValue("active", Boolean.serializer()) { true }
        /**
         * The UNIQUE index is what lets forServerId resolve an id to at most one entity.
         */
        private val serverIdAttr = requiredValue("serverId", DxtServerId.serializer(), Indexing.UNIQUE)
        private val titleAttr = optionalValue("title", String.serializer())
        private val serverConfigAttr = requiredValue("serverConfig", UserMcpServerConfig.serializer())

        context(_: ChangeScope)
        fun new(serverId: DxtServerId, title: String?, config: UserMcpServerConfig): UserMcpServer =
            UserMcpServer.new {
                it[Durable.storageKeyAttr] = toolboxStorageKey
                it[UserMcpServer.serverIdAttr] = serverId
                it[UserMcpServer.titleAttr] = title
                it[UserMcpServer.serverConfigAttr] = config
            }

        /**
         * Returns null when no server carries this id; it needs no change scope because it only
         * reads.
         */
        fun forServerId(serverId: DxtServerId): UserMcpServer? =
            UserMcpServer.serverIdAttr.entity(serverId)

        context(_: ChangeScope)
        fun newRemoteServer(title: String?, template: McpServerTemplateData.Remote, authTokenId: Uuid, authTokenValue: String) {
            // The server takes the template's id, so the unique index allows at most one server
            // per template.
            val server = new(
                serverId = template.serverId,
                title = title ?: template.title,
                config = UserMcpServerConfig.Remote(authTokenId),
            )
            val secret = KeychainSecret.new(
                keychainId = authTokenId,
                value = authTokenValue,
            )
            // Removing the server also removes its stored auth token
            Retractor.cascadeDelete(server, secret)
        }
    }

    val isActive by activeAttr

    val serverId: DxtServerId by serverIdAttr

    context(_: ChangeScope)
    fun setActive(active: Boolean) {
        this@UserMcpServer[UserMcpServer.activeAttr] = active
    }

    /**
     * Returns null when no template matches this server's id.
     */
    fun findTemplateData(): McpServerTemplateData? = McpServerTemplate.findByServerId(serverId)?.data

    val title by titleAttr

    val serverConfig by serverConfigAttr
}
