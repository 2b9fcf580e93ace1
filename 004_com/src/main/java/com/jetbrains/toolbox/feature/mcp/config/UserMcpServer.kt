/*
 * Defines the stored record of an MCP server the user added: an active flag, optional template id
 * and title, its server configuration and an optional linked remote auth config. All four public
 * factories go through newServer. Template-based ones pass a DxtServerId, and custom ones pass
 * null. Creation and changes such as setActive or setRemoteServerAuthConfig run inside a
 * ChangeScope, while reads go through delegated properties.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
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

class UserMcpServer(override val eid: EID) : Entity {

    companion object : DurableEntityType<UserMcpServer>(UserMcpServer::class, ::UserMcpServer) {
        /**
         * Defaults to true, so new servers start active, since newServer never sets this
         * attribute.
         */
        private val activeAttr = requiredValue("active", Boolean.serializer()) { true }

        /**
         * Indexed UNIQUE so userMcpServer can resolve a server from its template id, while custom
         * servers leave this null.
         */
        private val serverTemplateIdAttr = optionalValue("serverTemplateId", DxtServerId.serializer(), Indexing.UNIQUE)

        private val titleAttr = optionalValue("title", String.serializer())

        private val serverConfigAttr = requiredValue("serverConfig", UserMcpServerConfig.serializer())

        private val remoteServerAuthConfigAttr = optionalRef<RemoteServerAuthConfig>("remoteTemplateConfig", RefFlags.CASCADE_DELETE)

        fun userMcpServer(serverTemplateId: DxtServerId): UserMcpServer? =
            entity(serverTemplateIdAttr, serverTemplateId)

        private fun ChangeScope.newServer(
            templateId: DxtServerId?,
            title: String?,
            serverConfig: UserMcpServerConfig,
        ): UserMcpServer = new {
            // Each server made through these factories is tagged with the toolbox storage key.
            it[Durable.storageKeyAttr] = toolboxStorageKey
            it[serverTemplateIdAttr] = templateId
            it[titleAttr] = title
            it[serverConfigAttr] = serverConfig
        }

        fun ChangeScope.newStdio(
            templateId: DxtServerId,
            title: String?,
            serverConfig: UserMcpServerConfig.StdioTemplateConfig,
        ) = newServer(templateId, title, serverConfig)


        fun ChangeScope.newCustomStdio(
            title: String?,
            serverConfig: UserMcpServerConfig.StdioConfig,
        ) = newServer(null, title, serverConfig)

        /**
         * Remote template servers get a default-constructed RemoteTemplateConfig, and the title
         * defaults to null.
         */
        fun ChangeScope.newRemote(templateId: DxtServerId, title: String? = null) =
            newServer(templateId, title, UserMcpServerConfig.RemoteTemplateConfig())

        fun ChangeScope.newCustomRemote(
            title: String?,
            serverConfig: UserMcpServerConfig.RemoteConfig,
        ) = newServer(null, title, serverConfig)
    }

    val isActive: Boolean by activeAttr

    fun ChangeScope.setActive(active: Boolean) {
        this@UserMcpServer[activeAttr] = active
    }

    val serverTemplateId: DxtServerId? by serverTemplateIdAttr

    /**
     * Returns null for custom servers without a template id, otherwise whatever
     * McpServerTemplate.mcpServerTemplate finds for that id.
     */
    fun findTemplate(): McpServerTemplate? {
        val serverTemplateId = serverTemplateId ?: return null
        return McpServerTemplate.mcpServerTemplate(serverTemplateId)
    }

    val title: String? by titleAttr

    val serverConfig: UserMcpServerConfig by serverConfigAttr

    val remoteServerAuthConfig: RemoteServerAuthConfig? by remoteServerAuthConfigAttr

    // Deletes the previously linked auth config before linking the new one.
    fun ChangeScope.setRemoteServerAuthConfig(authConfig: RemoteServerAuthConfig) {
        // getOptional lets the first call, when nothing is linked yet, skip the delete.
        this@UserMcpServer.getOptional(remoteServerAuthConfigAttr)?.let { delete(it) }
        this@UserMcpServer[remoteServerAuthConfigAttr] = authConfig
    }

}
