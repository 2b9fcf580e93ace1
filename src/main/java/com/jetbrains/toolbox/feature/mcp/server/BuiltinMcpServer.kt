/*
 * Holds a built-in MCP server's runtime state as a database entity. Both new and setState need a
 * change scope, and new starts the state at Offline.
 */
package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.set

class BuiltinMcpServer(override val eid: EID) : Entity {
    companion object : EntityType<BuiltinMcpServer>(BuiltinMcpServer::class, ::BuiltinMcpServer) {
        /**
         * The attribute is transient and required, so new must give it a value when the entity is
         * created.
         */
        private val stateAttr = BuiltinMcpServer.requiredTransient<BuiltInMcpServerState>("state")

        context(_: ChangeScope)
        fun new(): BuiltinMcpServer {
            return BuiltinMcpServer.new {
                it[BuiltinMcpServer.stateAttr] = BuiltInMcpServerState.Offline
            }
        }
    }

    val state by BuiltinMcpServer.stateAttr

    context(_: ChangeScope)
    fun setState(state: BuiltInMcpServerState) {
        this[stateAttr] = state
    }
}
