/*
 * Tracks, per installed tool, that a restart is pending and why, as a database entity whose reason
 * can be changed later. The companion's new, called inside a ChangeScope, links the entity to an
 * InstalledToolEntity through a unique reference that deletes it when that tool is deleted.
 * findByInstalledTool looks it up through that same reference. Reason pairs a kind string with a
 * localized label, and four presets cover update and configuration cases.
 */
package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

class PendingToolRestartEntity(override val eid: EID) : Entity {
    val installedTool by installedToolAttr
    val reason by reasonAttr

    context(_: ChangeScope)
    fun updateReason(reason: Reason) {
        // Needs a ChangeScope and replaces only the reason; the tool reference stays as it is.
        this[Companion.reasonAttr] = reason
    }

    /**
     * Being a data class, two reasons are equal only when both kind and description match.
     */
    data class Reason(
        val kind: String,
        val description: LocalizableString
    ) {
        companion object {
            val UpdateReady =
                Reason(
                    kind = "updateReady",
                    description = trl("Restart to update")
                )

            val ConfigurationUpdate =
                Reason(
                    kind = "configurationUpdate",
                    description = trl("Restart to apply")
                )

            val ForceConfigurationUpdate =
                Reason(
                    kind = "forceConfigurationUpdate",
                    description = trl("Force restart")
                )

            val ContinueUpdate =
                Reason(
                    kind = "continueUpdate",
                    description = trl("Continue update")
                )
        }
    }

    companion object : EntityType<PendingToolRestartEntity>(
        PendingToolRestartEntity::class,
        ::PendingToolRestartEntity
    ) {
        /**
         * UNIQUE allows at most one pending restart per installed tool, which lets
         * findByInstalledTool return a single entity.
         */
        private val installedToolAttr =
            requiredRef<InstalledToolEntity>("installedTool", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        private val reasonAttr = requiredTransient<Reason>("reason")

        context(_: ChangeScope)
        fun new(
            installedTool: InstalledToolEntity,
            reason: Reason
        ): PendingToolRestartEntity = new {
            it[installedToolAttr] = installedTool
            it[reasonAttr] = reason
        }

        /**
         * Returns null when the tool has no pending restart.
         */
        fun findByInstalledTool(installedTool: InstalledToolEntity): PendingToolRestartEntity? =
            entity(installedToolAttr, installedTool)
    }
}
