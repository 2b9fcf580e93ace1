/*
 * Remembers, per tool, the one update version the user skipped, as a version name and a build
 * number. new records it, update replaces both values on the existing entity, and
 * skippedToolUpdate or findByToolInfo reads it back from the tool. The read returns null when
 * nothing was skipped.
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
 * An update the user chose to skip; it is offered again from the tool menu.
 */
class SkippedToolUpdateEntity(override val eid: EID) : Entity {
    val toolInfo: ToolInfoEntity by toolInfoAttr
    val versionName: String by versionNameAttr
    val buildNumber: BuildNumber by buildNumberAttr

    context(_: ChangeScope)
    /**
     * Both fields are written together, so a newer skipped build replaces the older one rather
     * than adding a second entry.
     */
    fun update(versionName: String, buildNumber: BuildNumber) {
        this[versionNameAttr] = versionName
        this[buildNumberAttr] = buildNumber
    }

    companion object : EntityType<SkippedToolUpdateEntity>(SkippedToolUpdateEntity::class, ::SkippedToolUpdateEntity) {
        /**
         * UNIQUE limits a tool to one skipped update, and CASCADE_DELETE_BY removes it when the
         * tool is deleted.
         */
        private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        private val versionNameAttr = requiredTransient<String>("versionName")
        private val buildNumberAttr = requiredTransient<BuildNumber>("buildNumber")

        context(_: ChangeScope)
        fun new(toolInfo: ToolInfoEntity, versionName: String, buildNumber: BuildNumber): SkippedToolUpdateEntity = new {
            it[toolInfoAttr] = toolInfo
            it[versionNameAttr] = versionName
            it[buildNumberAttr] = buildNumber
        }

        fun findByToolInfo(toolInfo: ToolInfoEntity): SkippedToolUpdateEntity? = toolInfoAttr.entity(toolInfo)
    }
}

fun ToolInfoEntity.skippedToolUpdate(): SkippedToolUpdateEntity? = SkippedToolUpdateEntity.findByToolInfo(this)
