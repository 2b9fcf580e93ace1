/*
 * Stores one tool's list data as a ToolInfoEntity whose installation id is unique-indexed, so
 * findByChannel resolves an id to at most one entity. Entities are created with the companion's
 * new and later overwritten with update, both inside a ChangeScope. The isIdle extension combines
 * three request lookups to tell whether any work is pending for the tool.
 */
package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.toolDownloadLocalRequest
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.toolInstallRequest
import com.jetbrains.toolbox.platform.tools.entities.requests.toolUpdateRequest

/**
 * One tool of the tools list (installed, installing or a child tool), keyed by its installation id.
 */
class ToolInfoEntity(override val eid: EID) : Entity {
    val toolInstallationId: ToolInstallationId by toolInstallationIdAttr
    val toolId: ToolId by toolIdAttr
    val name: String by nameAttr
    val version: String by versionAttr
    val buildNumber: BuildNumber by buildNumberAttr
    val icon: Image.IdImage? by iconAttr
    val vendor: String? by vendorAttr

    /**
     * Overwrites everything but the installation id, which stays the key of this entity.
     */
    context(_: ChangeScope)
    fun update(toolId: ToolId, name: String, version: String, buildNumber: BuildNumber, icon: Image.IdImage?, vendor: String?) {
        this[toolIdAttr] = toolId
        this[nameAttr] = name
        this[versionAttr] = version
        this[buildNumberAttr] = buildNumber
        this[iconAttr] = icon
        this[vendorAttr] = vendor
    }

    companion object : EntityType<ToolInfoEntity>(ToolInfoEntity::class, ::ToolInfoEntity) {
        /**
         * Indexing.UNIQUE makes the installation id the lookup key that findByChannel relies on,
         * so an existing entity for an id is found and changed with update rather than created a
         * second time with new.
         */
        private val toolInstallationIdAttr = requiredTransient<ToolInstallationId>("toolInstallationId", Indexing.UNIQUE)
        private val toolIdAttr = requiredTransient<ToolId>("toolId")
        private val nameAttr = requiredTransient<String>("name")
        private val versionAttr = requiredTransient<String>("version")
        private val buildNumberAttr = requiredTransient<BuildNumber>("buildNumber")
        /**
         * Icon and vendor are the only optional attributes, and both new and update pass a null
         * for them straight through.
         */
        private val iconAttr = optionalTransient<Image.IdImage>("icon")
        private val vendorAttr = optionalTransient<String>("vendor")

        context(_: ChangeScope)
        /**
         * Sets all seven attributes inside the creation block, so the five required ones hold a
         * value from the moment the entity exists.
         */
        fun new(
            toolInstallationId: ToolInstallationId,
            toolId: ToolId,
            name: String,
            version: String,
            buildNumber: BuildNumber,
            icon: Image.IdImage?,
            vendor: String?,
        ): ToolInfoEntity = new {
            it[toolInstallationIdAttr] = toolInstallationId
            it[toolIdAttr] = toolId
            it[nameAttr] = name
            it[versionAttr] = version
            it[buildNumberAttr] = buildNumber
            it[iconAttr] = icon
            it[vendorAttr] = vendor
        }

        /**
         * Returns null when no tool has this installation id.
         */
        fun findByChannel(toolInstallationId: ToolInstallationId): ToolInfoEntity? =
            toolInstallationIdAttr.entity(toolInstallationId)
    }
}

/**
 * A tool is idle only when it has no update, install or local-download request pending.
 */
fun ToolInfoEntity.isIdle(): Boolean {
    // The && chain short-circuits, so the install and local-download lookups run only when no
    // update request is found.
    return toolUpdateRequest() == null &&
        toolInstallRequest() == null &&
        toolDownloadLocalRequest() == null
}
