/*
 * Models a request to close a running tool as an entity holding the tool's info and a forced flag;
 * request sets both in one new call inside a change, with quitTool passing false and forceQuitTool
 * passing true.
 */
package com.jetbrains.toolbox.platform.tools.entities.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity

/**
 * Asks for a running tool to be closed, [forced] when it may not refuse.
 */
class ToolShutdownRequestEntity(override val eid: EID) : Entity {
    val toolInfo: ToolInfoEntity by toolInfoAttr
    val forced: Boolean by forcedAttr

    companion object : EntityType<ToolShutdownRequestEntity>(ToolShutdownRequestEntity::class, ::ToolShutdownRequestEntity) {
        private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.CASCADE_DELETE_BY)
        /**
         * Required, so every request records whether it is forced; false is a plain quit.
         */
        private val forcedAttr = requiredTransient<Boolean>("forced")

        context(_: ChangeScope)
        fun request(toolInfo: ToolInfoEntity, forced: Boolean): ToolShutdownRequestEntity = new {
            it[toolInfoAttr] = toolInfo
            it[forcedAttr] = forced
        }
    }
}
