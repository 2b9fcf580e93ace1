/*
 * Defines a database entity recording a request to cancel one tool's operation. It holds a
 * required, uniquely flagged reference to that tool's ToolInfoEntity.
 */
package com.jetbrains.toolbox.platform.tools.entities.mutating.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity

class ToolCancelRequestEntity(override val eid: EID) : Entity {
    val toolInfo: ToolInfoEntity by toolInfoAttr

    companion object : EntityType<ToolCancelRequestEntity>(ToolCancelRequestEntity::class, ::ToolCancelRequestEntity) {
        private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)

        context(_: ChangeScope)
        /**
         * The request can only be created inside a ChangeScope, so it exists only as part of a
         * database change.
         */
        fun request(toolInfo: ToolInfoEntity): ToolCancelRequestEntity = new {
            it[ToolCancelRequestEntity.toolInfoAttr] = toolInfo
        }
    }
}
