/*
 * Defines a database entity that records a request to set a workspace's favorite flag, holding the
 * workspace id and the desired Boolean value. Both are required attributes read through delegated
 * properties, and the companion factory writes them inside a change scope.
 */
package com.jetbrains.toolbox.platform.workspace.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.platform.workspace.WorkspaceId
import kotlinx.serialization.builtins.serializer

class SetWorkspaceFavoriteRequest(override val eid: EID) : Entity {
    val workspaceId: WorkspaceId by workspaceIdAttr
    val favorite: Boolean by favoriteAttr

    companion object :
        EntityType<SetWorkspaceFavoriteRequest>(SetWorkspaceFavoriteRequest::class, ::SetWorkspaceFavoriteRequest) {
        private val workspaceIdAttr = requiredValue("workspaceId", WorkspaceId.serializer())
        /**
         * Boolean.serializer() comes from the kotlinx.serialization builtins import.
         */
        private val favoriteAttr = requiredValue("favorite", Boolean.serializer())

        context(_: ChangeScope)
        /**
         * Stores the flag as given, so true and false both go through this one factory.
         */
        fun new(workspaceId: WorkspaceId, favorite: Boolean): SetWorkspaceFavoriteRequest =
            new {
                it[workspaceIdAttr] = workspaceId
                it[favoriteAttr] = favorite
            }
    }
}
