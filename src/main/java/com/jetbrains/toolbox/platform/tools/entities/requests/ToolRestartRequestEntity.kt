/*
 * Represents a pending restart of an installed tool. new creates the request without an error,
 * setError records or clears a failure, and findByInstalledTool returns the tool's request or
 * null. Error wraps a localized description and offers two shared instances, one for a failed
 * close and one for failed applied changes.
 */
package com.jetbrains.toolbox.platform.tools.entities.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity

/**
 * Asks for an installed tool to be restarted. A failed restart keeps the request with its [error]
 * until the user asks again.
 */
class ToolRestartRequestEntity(override val eid: EID) : Entity {
    val installedTool: InstalledToolEntity by installedToolAttr
    val error: Error? by errorAttr

    context(_: ChangeScope)
    /**
     * Passing null clears an earlier error but keeps the request itself.
     */
    fun setError(error: Error?) {
        this[errorAttr] = error
    }

    data class Error(val description: LocalizableString) {
        companion object {
            val failedToShutdownTool = Error(trl("Failed to close the tool"))
            val failedToApplyChanges = Error(trl("Failed to apply changes"))
        }
    }

    companion object : EntityType<ToolRestartRequestEntity>(ToolRestartRequestEntity::class, ::ToolRestartRequestEntity) {
        /**
         * UNIQUE keeps one restart request per installed tool, and CASCADE_DELETE_BY removes it
         * when the tool is deleted.
         */
        private val installedToolAttr =
            requiredRef<InstalledToolEntity>("installedTool", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        private val errorAttr = optionalTransient<Error>("error")

        context(_: ChangeScope)
        /**
         * errorAttr is optional, so it is left unset here and the new request starts with a null
         * error.
         */
        fun new(installedTool: InstalledToolEntity): ToolRestartRequestEntity = new {
            it[installedToolAttr] = installedTool
        }

        fun findByInstalledTool(installedTool: InstalledToolEntity): ToolRestartRequestEntity? =
            installedToolAttr.entity(installedTool)
    }
}
