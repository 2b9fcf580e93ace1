/*
 * Stores a request to remove a workspace as an entity that carries just the workspace id. new
 * needs a ChangeScope and creates a fresh entity on every call, because the id attribute is
 * neither unique nor indexed.
 */
package com.jetbrains.toolbox.platform.workspace.requests

import com.jetbrains.toolbox.platform.workspace.WorkspaceId
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

class RemoveWorkspaceRequest(override val eid: Int) : Entity {
  val workspaceId: WorkspaceId by workspaceIdAttr

  companion object : EntityType<RemoveWorkspaceRequest>(RemoveWorkspaceRequest::class, ::RemoveWorkspaceRequest) {
    private val workspaceIdAttr = requiredValue("workspaceId", WorkspaceId.serializer())

    context(_: ChangeScope)
    fun new(workspaceId: WorkspaceId): RemoveWorkspaceRequest {
      return new {
        it[workspaceIdAttr] = workspaceId
      }
    }
  }
}
