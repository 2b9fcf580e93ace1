/*
 * Defines a database entity that attaches a split-mode launch flag to an installed tool. The
 * companion both describes the entity type and offers `new` and a lookup by tool. Creating an
 * entity and changing its flag both need a `ChangeScope`, so writes happen only inside a change.
 */
package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set

class IntelliJToolLaunchParamsEntity(override val eid: Int) : Entity {
    val installedTool: InstalledToolEntity by installedToolAttr
    val runInSplitMode: Boolean by runInSplitModeAttr

    context(_: ChangeScope)
    fun setRunInSplitMode(value: Boolean) {
        this@IntelliJToolLaunchParamsEntity[runInSplitModeAttr] = value
    }

    companion object : EntityType<IntelliJToolLaunchParamsEntity>(
        IntelliJToolLaunchParamsEntity::class,
        ::IntelliJToolLaunchParamsEntity
    ) {
        /**
         * The `UNIQUE` flag permits at most one params entity per installed tool, which is what
         * lets `findByInstalledTool` return a single match or null.
         */
        val installedToolAttr = requiredRef<InstalledToolEntity>("installedTool", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        val runInSplitModeAttr = requiredTransient<Boolean>("runInSplitMode")

        fun findByInstalledTool(installedTool: InstalledToolEntity): IntelliJToolLaunchParamsEntity? =
            installedToolAttr.entity(installedTool)

        context(_: ChangeScope)
        fun new(installedTool: InstalledToolEntity, runInSplitMode: Boolean): IntelliJToolLaunchParamsEntity = new {
            it[installedToolAttr] = installedTool
            it[runInSplitModeAttr] = runInSplitMode
        }
    }
}
