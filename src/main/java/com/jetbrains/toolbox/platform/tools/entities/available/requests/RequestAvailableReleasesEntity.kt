/*
 * Tracks a request for the releases of one publication as a database entity keyed by publication
 * UUID; its status is public here, so callers can read it as well as set it.
 */
package com.jetbrains.toolbox.platform.tools.entities.available.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.tools.entities.available.RequestStatus
import kotlin.uuid.Uuid

public class RequestAvailableReleasesEntity(override val eid: EID) : Entity {

    public val publicationId: Uuid by publicationIdAttr

    public val status: RequestStatus by statusAttr

    /**
     * Needs a ChangeScope in context, so status updates happen only inside a database change.
     */
    context(_: ChangeScope)
    public fun setStatus(status: RequestStatus) {
        set(this, statusAttr, status)
    }

    companion object : EntityType<RequestAvailableReleasesEntity>(
        RequestAvailableReleasesEntity::class, ::RequestAvailableReleasesEntity
    ) {
        /**
         * The unique index allows at most one releases request per publication UUID.
         */
        private val publicationIdAttr: Required<Uuid> = requiredTransient("publicationId", Indexing.UNIQUE)
        private val statusAttr: Required<RequestStatus> = requiredTransient("status")
    }
}
