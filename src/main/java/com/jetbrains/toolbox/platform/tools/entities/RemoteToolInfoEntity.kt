/*
 * Stores, per installed tool, the provider and environment ids of its remote home. The properties
 * read through the companion's attributes, and findByInstalledTool goes from the tool to its
 * record, returning null when the tool has none.
 */
package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity

/**
 * Marks an installed tool as living in a remote environment: the provider and environment it
 * belongs to. Local tools have none.
 */
class RemoteToolInfoEntity(override val eid: EID) : Entity {
    val installedTool: InstalledToolEntity by installedToolAttr
    val providerId: String by providerIdAttr
    val environmentId: String by environmentIdAttr

    companion object : EntityType<RemoteToolInfoEntity>(RemoteToolInfoEntity::class, ::RemoteToolInfoEntity) {
        /**
         * UNIQUE lets an installed tool have at most one such record, so the lookup yields one
         * entity or null. CASCADE_DELETE_BY deletes the record when the tool is deleted.
         */
        private val installedToolAttr =
            requiredRef<InstalledToolEntity>("installedTool", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        private val providerIdAttr = requiredTransient<String>("providerId")
        private val environmentIdAttr = requiredTransient<String>("environmentId")

        fun findByInstalledTool(installedTool: InstalledToolEntity): RemoteToolInfoEntity? =
            installedToolAttr.entity(installedTool)
    }
}
