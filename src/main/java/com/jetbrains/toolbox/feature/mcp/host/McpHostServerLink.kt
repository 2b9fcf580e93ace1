/*
 * Tracks one connection attempt between an MCP host and a configured user server as a database
 * entity. link creates it with a key built from the host and server ids, so linkFor can later find
 * the link for that pair. The outcome comes later: setError records a failure, setConnection
 * clears any error and attaches the client connection, and isCompleted turns true once either is
 * present. Lookups by host, server or connection read the indexed attributes in the companion.
 */
package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.feature.mcp.client.McpClientConnection
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer

class McpHostServerLink(override val eid: EID) : Entity {
    val host: McpHost by hostAttr
    val userServer: UserMcpServer by userServerAttr
    val error: McpHostServerLinkError? by errorAttr
    val clientConnection: McpClientConnection? by clientConnectionAttr

    /**
     * The connection attempt ended: it failed or a connection was made.
     */
    val isCompleted: Boolean get() = error != null || clientConnection != null

    context(_: ChangeScope)
    fun setError(state: McpHostServerLinkError?) {
        set(errorAttr, state)
    }

    context(_: ChangeScope)
    fun setConnection(connection: McpClientConnection) {
        // Clearing the error first means that right after this call the link holds a connection
        // and no error.
        setError(null)
        set(clientConnectionAttr, connection)
    }

    companion object : EntityType<McpHostServerLink>(McpHostServerLink::class, ::McpHostServerLink) {
        /**
         * Host and server ids form one uniquely indexed key, so linkFor can fetch the single link
         * for a pair.
         */
        private val uniqueKeyAttr: Attributes<McpHostServerLink>.Required<Pair<EID, EID>> =
            requiredTransient("uniqueKey", Indexing.UNIQUE)
        private val hostAttr: Attributes<McpHostServerLink>.Required<McpHost> =
            requiredRef("host", RefFlags.CASCADE_DELETE_BY)
        private val userServerAttr: Attributes<McpHostServerLink>.Required<UserMcpServer> =
            requiredRef("userServer", RefFlags.CASCADE_DELETE_BY)
        private val errorAttr: Attributes<McpHostServerLink>.Optional<McpHostServerLinkError> =
            optionalTransient("error")

        /**
         * The unique ref index lets hostServerLink find the link that owns a given connection.
         */
        private val clientConnectionAttr: Attributes<McpHostServerLink>.Optional<McpClientConnection> =
            optionalRef("clientConnection", RefFlags.CASCADE_DELETE, RefFlags.UNIQUE)

        context(_: ChangeScope)
        fun link(host: McpHost, userServer: UserMcpServer): McpHostServerLink =
            new {
                it.set(uniqueKeyAttr, host.eid to userServer.eid)
                it.set(hostAttr, host)
                it.set(userServerAttr, userServer)
            }

        fun hostServerLinks(host: McpHost): Set<McpHostServerLink> = entities(hostAttr, host)

        fun hostServerLinks(userServer: UserMcpServer): Collection<McpHostServerLink> = entities(userServerAttr, userServer)

        /**
         * The server comes first here, yet the key is built host first, matching link.
         */
        fun linkFor(userServer: UserMcpServer, host: McpHost): McpHostServerLink? = entity(uniqueKeyAttr, host.eid to userServer.eid)

        fun hostServerLink(connection: McpClientConnection): McpHostServerLink? =
            entity(clientConnectionAttr, connection)
    }
}
