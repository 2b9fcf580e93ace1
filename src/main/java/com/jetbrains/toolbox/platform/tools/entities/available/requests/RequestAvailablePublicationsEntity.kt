/*
 * Records a request for one tool's publications as a database entity keyed by tool ID, carrying a
 * status that is rewritten through setStatus.
 */
package com.jetbrains.toolbox.platform.tools.entities.available.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.entities.available.RequestStatus

public class RequestAvailablePublicationsEntity(override val eid: EID) : Entity {

    public val toolId: ToolId by toolIdAttr

    private val status: RequestStatus by statusAttr

    /**
     * Writing the status requires a ChangeScope in context, so it can only happen inside a
     * database change.
     */
    context(_: ChangeScope)
    public fun setStatus(status: RequestStatus) {
        set(this, statusAttr, status)
    }

    companion object : EntityType<RequestAvailablePublicationsEntity>(
        RequestAvailablePublicationsEntity::class, ::RequestAvailablePublicationsEntity
    ) {
        /**
         * Indexed as unique, so each tool ID belongs to at most one such request entity.
         */
        private val toolIdAttr: Required<ToolId> = requiredTransient("toolId", Indexing.UNIQUE)
        private val statusAttr: Required<RequestStatus> = requiredTransient("status")
    }
}
