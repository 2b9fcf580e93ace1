/*
 * Keeps one update request per tool info, holding the progress entity the update reports into, a
 * status and an optional target version name. The companion's new writes all four attributes.
 * requestUpdate starts a PENDING request with no version and a fresh "Updating…" progress, while
 * the skip and downgrade actions pass a version name. update then rewrites progress, status and
 * version together, and findByToolInfo or toolUpdateRequest look the request up by its tool.
 */
package com.jetbrains.toolbox.platform.tools.entities.requests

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

/**
 * A tool being updated (or asked to be), with the progress of its update.
 */
class ToolUpdateRequestEntity(override val eid: EID) : Entity {
    val toolInfo: ToolInfoEntity by toolInfoAttr
    val progress: ToolProgressEntity by progressAttr
    val updateStatus: UpdateStatus by updateStatusAttr
    val updateVersionName: String? by updateVersionNameAttr

    /**
     * Sets all three values within the caller's change, so a reader sees them updated together;
     * passing null clears the version name.
     */
    context(_: ChangeScope)
    fun update(progress: ToolProgressEntity, updateStatus: UpdateStatus, updateVersionName: String?) {
        this[progressAttr] = progress
        this[updateStatusAttr] = updateStatus
        this[updateVersionNameAttr] = updateVersionName
    }

    enum class UpdateStatus {
        PENDING,
        IN_PROGRESS,
        PENDING_RESTART,
    }

    companion object : EntityType<ToolUpdateRequestEntity>(ToolUpdateRequestEntity::class, ::ToolUpdateRequestEntity) {
        /**
         * UNIQUE allows at most one request per tool info, which findByToolInfo relies on to
         * return a single entity; CASCADE_DELETE_BY drops the request when that tool info is
         * deleted.
         */
        private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        /**
         * CASCADE_DELETE removes the progress entity along with the request.
         */
        private val progressAttr = requiredRef<ToolProgressEntity>("progress", RefFlags.CASCADE_DELETE)
        private val updateStatusAttr = requiredTransient<UpdateStatus>("updateStatus")
        /**
         * Optional: null when the update targets no particular version, as requestUpdate sets it.
         */
        private val updateVersionNameAttr = optionalTransient<String>("updateVersionName")

        context(_: ChangeScope)
        fun new(
            toolInfo: ToolInfoEntity,
            progress: ToolProgressEntity,
            updateStatus: UpdateStatus,
            updateVersionName: String?,
        ): ToolUpdateRequestEntity = new {
            it[toolInfoAttr] = toolInfo
            it[progressAttr] = progress
            it[updateStatusAttr] = updateStatus
            it[updateVersionNameAttr] = updateVersionName
        }

        /**
         * Asks for the tool to be updated: a PENDING request the request handler carries out.
         */
        context(_: ChangeScope)
        fun requestUpdate(toolInfo: ToolInfoEntity): ToolUpdateRequestEntity =
            new(toolInfo, ToolProgressEntity.new(trl("Updating…")), UpdateStatus.PENDING, null)

        fun findByToolInfo(toolInfo: ToolInfoEntity): ToolUpdateRequestEntity? = toolInfoAttr.entity(toolInfo)
    }
}

fun ToolInfoEntity.toolUpdateRequest(): ToolUpdateRequestEntity? = ToolUpdateRequestEntity.findByToolInfo(this)
