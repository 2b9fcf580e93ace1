/*
 * Holds the single offered update of a tool: the build it targets and whether it is ready to
 * apply, an optional pointer to its release notes, a status of OK, Postponed or a localized error,
 * and an optional failure tooltip. new creates it for a tool, update rewrites every field at once,
 * and toolUpdate or findByToolInfo reads it. The lookup returns null when the tool has no update
 * entity, and writes need a ChangeScope.
 */
package com.jetbrains.toolbox.platform.tools.entities.mutating

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity

/**
 * The update a tool has on offer: the build it would update to, its release notes key and
 * whether it can be applied now.
 */
class ToolUpdateEntity(override val eid: EID) : Entity {
    val toolInfo: ToolInfoEntity by toolInfoAttr
    val updateInfo: UpdateInfo by updateInfoAttr
    val whatsNew: WhatsNewInfo? by whatsNewInfoAttr
    val updateStatus: UpdateStatus by updateStatusAttr
    val failureReasonTooltip: String? by failureReasonTooltipAttr

    context(_: ChangeScope)
    /**
     * Every field is overwritten, including the optional ones. Passing null clears the release
     * notes or the tooltip rather than keeping the old value.
     */
    fun update(updateInfo: UpdateInfo, whatsNewInfo: WhatsNewInfo?, updateStatus: UpdateStatus, failureReasonTooltip: String?) {
        this[updateInfoAttr] = updateInfo
        this[whatsNewInfoAttr] = whatsNewInfo
        this[updateStatusAttr] = updateStatus
        this[failureReasonTooltipAttr] = failureReasonTooltip
    }

    /**
     * isReadyToApply is stored apart from updateStatus, so the two vary independently. For
     * example, a status of OK can sit next to isReadyToApply set to false.
     */
    data class UpdateInfo(val isReadyToApply: Boolean, val versionName: String, val buildNumber: BuildNumber)

    /** Where the release notes of the update are found; [text] is null when they are not loaded. */
    data class WhatsNewInfo(val toolId: ToolId, val toolName: String, val toolInstallationId: String, val text: String?)

    sealed interface UpdateStatus {
        data object OK : UpdateStatus

        data object Postponed : UpdateStatus

        /**
         * Carries a localized description, and directoryNotWritable is a shared, ready-made
         * instance. Because Error is a data class, two errors with equal descriptions compare
         * equal.
         */
        data class Error(val description: LocalizableString) : UpdateStatus {
            companion object {
                val directoryNotWritable = Error(trl("The installation directory is not writable"))
            }
        }
    }

    companion object : EntityType<ToolUpdateEntity>(ToolUpdateEntity::class, ::ToolUpdateEntity) {
        /**
         * UNIQUE allows one offered update per tool, and CASCADE_DELETE_BY removes it when the
         * tool is deleted.
         */
        private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        private val updateInfoAttr = requiredTransient<UpdateInfo>("updateInfo")
        private val whatsNewInfoAttr = optionalTransient<WhatsNewInfo>("whatsNewInfo")
        private val updateStatusAttr = requiredTransient<UpdateStatus>("updateStatus")
        private val failureReasonTooltipAttr = optionalTransient<String>("failureReasonTooltip")

        context(_: ChangeScope)
        fun new(
            toolInfo: ToolInfoEntity,
            updateInfo: UpdateInfo,
            whatsNewInfo: WhatsNewInfo?,
            updateStatus: UpdateStatus,
            failureReasonTooltip: String?,
        ): ToolUpdateEntity = new {
            it[toolInfoAttr] = toolInfo
            it[updateInfoAttr] = updateInfo
            it[whatsNewInfoAttr] = whatsNewInfo
            it[updateStatusAttr] = updateStatus
            it[failureReasonTooltipAttr] = failureReasonTooltip
        }

        fun findByToolInfo(toolInfo: ToolInfoEntity): ToolUpdateEntity? = toolInfoAttr.entity(toolInfo)
    }
}

fun ToolInfoEntity.toolUpdate(): ToolUpdateEntity? = ToolUpdateEntity.findByToolInfo(this)
