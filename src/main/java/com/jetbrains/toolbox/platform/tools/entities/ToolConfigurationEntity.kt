/*
 * Keeps the enterprise configuration flags of one installed tool in an entity tied uniquely to
 * that tool. new creates it with all three flags, update rewrites them in place, and
 * findByInstalledTool looks it up. Both writers need a ChangeScope, while reads need none, and
 * needsConfiguration is derived from two of the stored flags.
 */
package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set

/**
 * The enterprise configuration state of one installed tool. It exists only while the tool is being
 * configured, has no enterprise configuration applied, or is unmanaged.
 */
class ToolConfigurationEntity(override val eid: EID) : Entity {
    val installedTool: InstalledToolEntity by installedToolAttr
    val isBeingConfigured: Boolean by isBeingConfiguredAttr
    val isConfigurationApplied: Boolean by isConfigurationAppliedAttr
    val isManaged: Boolean by isManagedAttr

    /** A managed tool whose enterprise configuration is not applied yet still needs it. */
    val needsConfiguration: Boolean get() = isManaged && !isConfigurationApplied

    /**
     * All three flags are written on every call. A caller that changes one flag must pass the
     * current values of the other two. The installed tool link cannot be changed here.
     */
    context(_: ChangeScope)
    fun update(isBeingConfigured: Boolean, isConfigurationApplied: Boolean, isManaged: Boolean) {
        this[isBeingConfiguredAttr] = isBeingConfigured
        this[isConfigurationAppliedAttr] = isConfigurationApplied
        this[isManagedAttr] = isManaged
    }

    companion object : EntityType<ToolConfigurationEntity>(ToolConfigurationEntity::class, ::ToolConfigurationEntity) {
        /**
         * UNIQUE keeps one configuration entity per installed tool, so findByInstalledTool finds
         * at most one, and an existing tool's flags change through update. CASCADE_DELETE_BY
         * removes the entity together with the tool.
         */
        private val installedToolAttr =
            requiredRef<InstalledToolEntity>("installedTool", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        private val isBeingConfiguredAttr = requiredTransient<Boolean>("isBeingConfigured")
        private val isConfigurationAppliedAttr = requiredTransient<Boolean>("isConfigurationApplied")
        private val isManagedAttr = requiredTransient<Boolean>("isManaged")

        context(_: ChangeScope)
        fun new(
            installedTool: InstalledToolEntity,
            isBeingConfigured: Boolean,
            isConfigurationApplied: Boolean,
            isManaged: Boolean,
        ): ToolConfigurationEntity = new {
            it[installedToolAttr] = installedTool
            it[isBeingConfiguredAttr] = isBeingConfigured
            it[isConfigurationAppliedAttr] = isConfigurationApplied
            it[isManagedAttr] = isManaged
        }

        /**
         * Null when the tool has no configuration entity.
         */
        fun findByInstalledTool(installedTool: InstalledToolEntity): ToolConfigurationEntity? =
            installedToolAttr.entity(installedTool)
    }
}
