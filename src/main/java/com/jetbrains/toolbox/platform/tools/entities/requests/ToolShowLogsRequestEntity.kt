/*
 * Models a request to show one tool's logs as an entity that holds only a reference to that tool's
 * info; request creates it, and only inside a change.
 */
package com.jetbrains.toolbox.platform.tools.entities.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity

/**
 * Asks for the logs of a tool to be shown.
 */
class ToolShowLogsRequestEntity(override val eid: EID) : Entity {
    val toolInfo: ToolInfoEntity by toolInfoAttr

    companion object : EntityType<ToolShowLogsRequestEntity>(ToolShowLogsRequestEntity::class, ::ToolShowLogsRequestEntity) {
        /**
         * CASCADE_DELETE_BY ties the request to the tool info, so the request is removed when that
         * info is.
         */
        private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.CASCADE_DELETE_BY)

        context(_: ChangeScope)
        fun request(toolInfo: ToolInfoEntity): ToolShowLogsRequestEntity = new { it[toolInfoAttr] = toolInfo }
    }
}
