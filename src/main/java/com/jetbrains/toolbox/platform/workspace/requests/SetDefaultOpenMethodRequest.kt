/*
 * Defines a database entity that records a request to make one open method the default for one
 * workspace. The companion registers the entity type with its constructor, declares two required
 * serialized attributes, and offers a factory that writes both values inside a change scope.
 */
package com.jetbrains.toolbox.platform.workspace.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.platform.workspace.OpenMethodId
import com.jetbrains.toolbox.platform.workspace.WorkspaceId

class SetDefaultOpenMethodRequest(override val eid: EID) : Entity {
    /**
     * Read through the attribute declared in the companion, so the value comes from the entity's
     * stored data.
     */
    val workspaceId: WorkspaceId by workspaceIdAttr
    val openMethodId: OpenMethodId by openMethodIdAttr

    companion object :
        EntityType<SetDefaultOpenMethodRequest>(SetDefaultOpenMethodRequest::class, ::SetDefaultOpenMethodRequest) {
        private val workspaceIdAttr = requiredValue("workspaceId", WorkspaceId.serializer())
        private val openMethodIdAttr = requiredValue("openMethodId", OpenMethodId.serializer())

        context(_: ChangeScope)
        /**
         * Callable only with a ChangeScope in context; fills both required attributes in the
         * inherited new block.
         */
        fun new(workspaceId: WorkspaceId, openMethodId: OpenMethodId): SetDefaultOpenMethodRequest =
            new {
                it[workspaceIdAttr] = workspaceId
                it[openMethodIdAttr] = openMethodId
            }
    }
}
