/*
 * Stores a pending authorization request for a remote MCP server as a database entity tied to one
 * UserMcpServer. A request is created inside a ChangeScope with the requested auth. It is later
 * found from its server through currentAuthRequest and can record a failure via markError, which
 * also needs a change scope.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set

internal class RemoteServerAuthRequest(override val eid: EID) : Entity {

    companion object : EntityType<RemoteServerAuthRequest>(RemoteServerAuthRequest::class, ::RemoteServerAuthRequest) {
        /**
         * The UNIQUE flag on this reference is what the single-entity lookup in currentAuthRequest
         * relies on.
         */
        private val userServerAttr = requiredRef<UserMcpServer>("name", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)

        private val authAttr = requiredTransient<RemoteServerRequestedAuth>("auth")

        private val errorAttr = optionalTransient<String>("error")

        fun ChangeScope.newAuthRequest(userServer: UserMcpServer, auth: RemoteServerRequestedAuth): RemoteServerAuthRequest =
            new {
                it[userServerAttr] = userServer
                it[authAttr] = auth
            }

        fun UserMcpServer.currentAuthRequest(): RemoteServerAuthRequest? =
            entity(userServerAttr, this)
    }

    val userServer: UserMcpServer by userServerAttr

    val error: String? by errorAttr

    val auth: RemoteServerRequestedAuth by authAttr

    fun ChangeScope.markError(message: String) {
        this@RemoteServerAuthRequest[errorAttr] = message
    }

}
