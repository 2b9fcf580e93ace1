/*
 * Keeps at most one rollback target per tool, as a version name and a build number. The
 * companion's new attaches it to a tool, update swaps in another target, and toolDowngrade or
 * findByToolInfo returns it. The lookup returns null when the tool has no downgrade to offer, and
 * every write needs a ChangeScope.
 */
package com.jetbrains.toolbox.platform.tools.entities.mutating

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity

/**
 * The older build a tool can be rolled back to.
 */
class ToolDowngradeEntity(override val eid: EID) : Entity {
    val toolInfo: ToolInfoEntity by toolInfoAttr
    val versionName: String by versionNameAttr
    val buildNumber: BuildNumber by buildNumberAttr

    context(_: ChangeScope)
    /**
     * Replaces the target's name and build as a pair, so the two stay in step when the target
     * changes.
     */
    fun update(versionName: String, buildNumber: BuildNumber) {
        this[versionNameAttr] = versionName
        this[buildNumberAttr] = buildNumber
    }

    companion object : EntityType<ToolDowngradeEntity>(ToolDowngradeEntity::class, ::ToolDowngradeEntity) {
        /**
         * UNIQUE means one downgrade target per tool, and CASCADE_DELETE_BY deletes it with the
         * tool.
         */
        private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        private val versionNameAttr = requiredTransient<String>("versionName")
        private val buildNumberAttr = requiredTransient<BuildNumber>("buildNumber")

        context(_: ChangeScope)
        fun new(toolInfo: ToolInfoEntity, versionName: String, buildNumber: BuildNumber): ToolDowngradeEntity = new {
            it[toolInfoAttr] = toolInfo
            it[versionNameAttr] = versionName
            it[buildNumberAttr] = buildNumber
        }

        fun findByToolInfo(toolInfo: ToolInfoEntity): ToolDowngradeEntity? = toolInfoAttr.entity(toolInfo)
    }
}

fun ToolInfoEntity.toolDowngrade(): ToolDowngradeEntity? = ToolDowngradeEntity.findByToolInfo(this)
