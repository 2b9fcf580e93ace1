/*
 * Represents an uninstall request for one tool as an entity holding the tool's ToolInfoEntity, a
 * ToolProgressEntity of its own and a Status. request creates it in the PENDING state. Code
 * running in a ChangeScope then moves it on with updateStatus, while findByToolInfo or the
 * ToolInfoEntity extension fetches it by tool.
 */
package com.jetbrains.toolbox.platform.tools.entities.mutating.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolProgressEntity

class ToolUninstallRequestEntity(override val eid: EID) : Entity {
    val toolInfo: ToolInfoEntity by toolInfoAttr
    val progress: ToolProgressEntity by progressAttr
    val status: Status by statusAttr

    context(_: ChangeScope)
    /**
     * Writes whatever Status is passed. The PENDING, IN_PROGRESS, COMPLETED order is not checked
     * here, so callers must keep that sequence.
     */
    fun updateStatus(status: Status) {
        this[statusAttr] = status
    }

    enum class Status {
        PENDING,
        IN_PROGRESS,
        COMPLETED
    }

    companion object : EntityType<ToolUninstallRequestEntity>(ToolUninstallRequestEntity::class, ::ToolUninstallRequestEntity) {
        private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        private val progressAttr = requiredRef<ToolProgressEntity>("progress", RefFlags.CASCADE_DELETE)
        /**
         * Status is a required attribute, so every request must be given one when it is created.
         */
        private val statusAttr = requiredTransient<Status>("status")

        context(_: ChangeScope)
        fun request(toolInfo: ToolInfoEntity): ToolUninstallRequestEntity =
            new {
                it[toolInfoAttr] = toolInfo
                it[progressAttr] = ToolProgressEntity.new(trl("Uninstalling…"))
                // Every new request starts as PENDING, and its progress entity is labelled with a
                // translated uninstalling message.
                it[statusAttr] = Status.PENDING
            }

        fun findByToolInfo(toolInfo: ToolInfoEntity): ToolUninstallRequestEntity? = toolInfoAttr.entity(toolInfo)
    }
}
