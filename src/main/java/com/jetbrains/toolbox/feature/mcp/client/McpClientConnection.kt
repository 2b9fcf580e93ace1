/*
 * Records one attempt to connect to an MCP server as an entity holding the server config, the
 * connection state, optional error text and a tool-name prefix. new(...) always starts the state
 * at Connecting. Callers then move the state forward with updateState and record failures with
 * setErrorMessage, both inside a ChangeScope. The McpClient for this connection is not stored here
 * but is found through McpClient's connection reference.
 */
package com.jetbrains.toolbox.feature.mcp.client

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set

class McpClientConnection(override val eid: EID) : Entity {
    val serverConfig: McpServerConfig by serverConfigAttr
    val connectionState: McpClientConnectionState by connectionStateAttr
    val errorMessage: String? by errorMessageAttr
    val toolNamePrefix: String by toolNamePrefixAttr

    /**
     * This is a reverse lookup over McpClient.connectionAttr and yields null until a McpClient
     * referring to this connection exists.
     */
    val client: McpClient? get() = entity(McpClient.connectionAttr, this)

    /**
     * The connection attempt ended: connected or failed.
     */
    val isCompleted: Boolean get() = connectionState != McpClientConnectionState.Connecting

    context(_: ChangeScope)
    /**
     * Passing null clears a previously stored error.
     */
    fun setErrorMessage(error: String?) {
        this[errorMessageAttr] = error
    }

    context(_: ChangeScope)
    fun updateState(state: McpClientConnectionState) {
        this[connectionStateAttr] = state
    }

    companion object : EntityType<McpClientConnection>(
        McpClientConnection::class,
        ::McpClientConnection
    ) {
        private val serverConfigAttr = requiredTransient<McpServerConfig>("serverConfig")
        private val connectionStateAttr = requiredTransient<McpClientConnectionState>("connectionState")
        private val errorMessageAttr = optionalTransient<String>("errorMessage")
        private val toolNamePrefixAttr = requiredTransient<String>("toolNamePrefix")

        context(_: ChangeScope)
        fun new(
            serverConfig: McpServerConfig,
            toolNamePrefix: String,
        ): McpClientConnection {
            return run {
                new {
                    it[serverConfigAttr] = serverConfig
                    // Starting at Connecting means isCompleted stays false until updateState sets
                    // another state.
                    it[connectionStateAttr] = McpClientConnectionState.Connecting
                    it[toolNamePrefixAttr] = toolNamePrefix
                }
            }
        }
    }
}
