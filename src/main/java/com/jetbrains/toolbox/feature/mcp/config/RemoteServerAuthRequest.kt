/*
 * Stores a pending auth request for a user MCP server as a database entity, holding the requested
 * auth kind and an optional error; creating it and marking errors need a ChangeScope, lookups do
 * not.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set

class RemoteServerAuthRequest(override val eid: EID) : Entity {
  companion object : EntityType<RemoteServerAuthRequest>(RemoteServerAuthRequest::class, ::RemoteServerAuthRequest) {
    /**
     * UNIQUE lets each server be referenced by at most one request, so the reverse lookup below
     * returns one entity or none.
     */
    private val userServerAttr = requiredRef<UserMcpServer>("name",
      RefFlags.UNIQUE,
      RefFlags.CASCADE_DELETE_BY
    )

    private val authAttr = requiredTransient<RemoteServerRequestedAuth>("auth")
    private val errorAttr = optionalTransient<String>("error")

    context(_: ChangeScope)
    /**
     * Leaves the error attribute unset, so error reads null until markError is called.
     */
    fun new(userServer: UserMcpServer, auth: RemoteServerRequestedAuth): RemoteServerAuthRequest {
      return new {
        it[userServerAttr] = userServer
        it[authAttr] = auth
      }
    }

    fun currentAuthRequest(userServer: UserMcpServer): RemoteServerAuthRequest? {
      return userServerAttr.entity(userServer)
    }
  }

  val userServer: UserMcpServer by userServerAttr
  val error: String? by errorAttr
  val auth: RemoteServerRequestedAuth by authAttr

  context(_: ChangeScope)
  fun markError(message: String) {
    this[errorAttr] = message
  }
}
