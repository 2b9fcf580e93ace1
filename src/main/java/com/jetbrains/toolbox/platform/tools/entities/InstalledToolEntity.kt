/*
 * Holds, in the rhizomedb entity store, the state of one installed tool: a reference to its
 * ToolInfoEntity and six boolean flags. The companion's new creates the entity with all seven
 * values inside a ChangeScope. Then update rewrites the six flags together while the toolInfo link
 * stays as created, and findByToolInfo resolves the entity back from its ToolInfoEntity.
 * ChildToolEntity points at these entities both as parent and as tool.
 */
package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set

class InstalledToolEntity(override val eid: EID) : Entity {

    val toolInfo: ToolInfoEntity by toolInfoAttr
    val canBeUpdated by canBeUpdatedAttr
    val isUninstallationAllowed by isUninstallationAllowedAttr
    val isLaunchable by isLaunchableAttr
    val localCounterpartMissing by localCounterpartMissingAttr
    val hasSetupWizard by hasSetupWizardAttr
    val otherVersionsAreAvailable by otherVersionsAreAvailableAttr

    context(_: ChangeScope)
    /**
     * Every flag must be passed, so to change just one, say isLaunchable, a caller supplies the
     * current values of the other five again, and no setter exists here for toolInfo.
     */
    fun update(
        canBeUpdated: Boolean,
        isUninstallationAllowed: Boolean,
        isLaunchable: Boolean,
        localCounterpartMissing: Boolean,
        hasSetupWizard: Boolean,
        otherVersionsAreAvailable: Boolean,
    ) {
        this[canBeUpdatedAttr] = canBeUpdated
        this[isUninstallationAllowedAttr] = isUninstallationAllowed
        this[isLaunchableAttr] = isLaunchable
        this[localCounterpartMissingAttr] = localCounterpartMissing
        this[hasSetupWizardAttr] = hasSetupWizard
        this[otherVersionsAreAvailableAttr] = otherVersionsAreAvailable
    }

    companion object : EntityType<InstalledToolEntity>(InstalledToolEntity::class, ::InstalledToolEntity) {

        /**
         * Flagged UNIQUE, so a ToolInfoEntity is referenced by at most one installed entity,
         * matching findByToolInfo's single nullable result.
         */
        private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        private val canBeUpdatedAttr = requiredTransient<Boolean>("canBeUpdated")
        private val isUninstallationAllowedAttr = requiredTransient<Boolean>("isUninstallationAllowed")
        private val isLaunchableAttr = requiredTransient<Boolean>("isLaunchable")
        private val localCounterpartMissingAttr = requiredTransient<Boolean>("localCounterpartMissing")
        private val hasSetupWizardAttr = requiredTransient<Boolean>("hasSetupWizard")
        private val otherVersionsAreAvailableAttr = requiredTransient<Boolean>("otherVersionsAreAvailable")

        context(_: ChangeScope)
        /**
         * Must run inside a ChangeScope, and all six flags are required parameters with no
         * defaults.
         */
        fun new(
            toolInfo: ToolInfoEntity,
            canBeUpdated: Boolean,
            isUninstallationAllowed: Boolean,
            isLaunchable: Boolean,
            localCounterpartMissing: Boolean,
            hasSetupWizard: Boolean,
            otherVersionsAreAvailable: Boolean,
        ): InstalledToolEntity = new {
            it[toolInfoAttr] = toolInfo
            it[canBeUpdatedAttr] = canBeUpdated
            it[isUninstallationAllowedAttr] = isUninstallationAllowed
            it[isLaunchableAttr] = isLaunchable
            it[localCounterpartMissingAttr] = localCounterpartMissing
            it[hasSetupWizardAttr] = hasSetupWizard
            it[otherVersionsAreAvailableAttr] = otherVersionsAreAvailable
        }

        /**
         * Null when no installed entity references the given toolInfo.
         */
        fun findByToolInfo(toolInfo: ToolInfoEntity): InstalledToolEntity? =
            toolInfoAttr.entity(toolInfo)
    }
}
