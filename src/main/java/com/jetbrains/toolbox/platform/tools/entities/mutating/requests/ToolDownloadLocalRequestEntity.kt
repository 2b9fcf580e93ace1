/*
 * Models a request to download a tool locally as an entity that pairs the tool's ToolInfoEntity
 * with a progress entity of its own. Callers create it through request inside a ChangeScope. They
 * later find it from the tool through findByToolInfo, which the ToolInfoEntity extension wraps.
 */
package com.jetbrains.toolbox.platform.tools.entities.mutating.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolProgressEntity

class ToolDownloadLocalRequestEntity(override val eid: EID) : Entity {
    val toolInfo: ToolInfoEntity by toolInfoAttr
    val progress: ToolProgressEntity by progressAttr

    companion object : EntityType<ToolDownloadLocalRequestEntity>(ToolDownloadLocalRequestEntity::class, ::ToolDownloadLocalRequestEntity) {
        private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        private val progressAttr = requiredRef<ToolProgressEntity>("progress", RefFlags.CASCADE_DELETE)

        context(_: ChangeScope)
        fun request(toolInfo: ToolInfoEntity): ToolDownloadLocalRequestEntity =
            new {
                it[ToolDownloadLocalRequestEntity.toolInfoAttr] = toolInfo
                // Each request gets a fresh ToolProgressEntity, made in the same change and
                // labelled with a translated downloading message. The progress reference is
                // flagged CASCADE_DELETE.
                it[progressAttr] = ToolProgressEntity.new(trl("Downloading…"))
            }

        /**
         * Looks the request up through the unique toolInfo reference, returning null when no
         * request points at the tool.
         */
        fun findByToolInfo(toolInfo: ToolInfoEntity): ToolDownloadLocalRequestEntity? {
            return ToolDownloadLocalRequestEntity.toolInfoAttr.entity(toolInfo)
        }
    }
}
