/*
 * Stores a built-in MCP server as a rhizomedb entity that holds a token and a current state, both
 * as required transient attributes. Instances are created inside a ChangeScope with newWithToken,
 * which always starts them Offline. Later state changes also need a ChangeScope, through setState.
 */
package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.set

class BuiltinMcpServer(override val eid: Int) : Entity {
    companion object : EntityType<BuiltinMcpServer>(BuiltinMcpServer::class, ::BuiltinMcpServer) {
        private val tokenAttr = requiredTransient<String>("token")
        private val stateAttr = requiredTransient<BuiltInMcpServerState>("state")

        fun ChangeScope.newWithToken(token: String): BuiltinMcpServer {
            return new {
                it[tokenAttr] = token
                it[stateAttr] = BuiltInMcpServerState.Offline
            }
        }
    }

    val token by tokenAttr
    val state by stateAttr

    fun ChangeScope.setState(state: BuiltInMcpServerState) {
        set(this@BuiltinMcpServer, stateAttr, state)
    }
}
