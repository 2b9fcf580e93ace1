/*
 * Tracks a tool's install by linking the tool to a ToolProgressEntity. new creates the request
 * with its first progress, setProgress points it at another progress entity, and
 * toolInstallRequest or findByToolInfo returns the request. The lookup returns null when the tool
 * has no install request.
 */
package com.jetbrains.toolbox.platform.tools.entities.mutating.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolProgressEntity

/**
 * A tool being installed, with the progress of its install.
 */
class ToolInstallRequestEntity(override val eid: EID) : Entity {
    val toolInfo: ToolInfoEntity by toolInfoAttr
    val progress: ToolProgressEntity by progressAttr

    context(_: ChangeScope)
    /**
     * Repoints the request to another progress entity. To change only the title, cancellability or
     * value, update the existing progress entity instead.
     */
    fun setProgress(progress: ToolProgressEntity) {
        this[progressAttr] = progress
    }

    companion object : EntityType<ToolInstallRequestEntity>(ToolInstallRequestEntity::class, ::ToolInstallRequestEntity) {
        /**
         * UNIQUE gives each tool at most one install request, and CASCADE_DELETE_BY deletes the
         * request when the tool is deleted.
         */
        private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        /**
         * CASCADE_DELETE removes the progress entity along with the request.
         */
        private val progressAttr = requiredRef<ToolProgressEntity>("progress", RefFlags.CASCADE_DELETE)

        context(_: ChangeScope)
        fun new(toolInfo: ToolInfoEntity, progress: ToolProgressEntity): ToolInstallRequestEntity = new {
            it[toolInfoAttr] = toolInfo
            it[progressAttr] = progress
        }

        fun findByToolInfo(toolInfo: ToolInfoEntity): ToolInstallRequestEntity? = toolInfoAttr.entity(toolInfo)
    }
}

fun ToolInfoEntity.toolInstallRequest(): ToolInstallRequestEntity? = ToolInstallRequestEntity.findByToolInfo(this)
