/*
 * Records a request for one release's details as a database entity keyed by release UUID, carrying
 * a status that is rewritten through setStatus.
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

public class RequestAvailableReleaseDetailsEntity(override val eid: EID) : Entity {

    public val releaseId: Uuid by releaseIdAttr

    private val status: RequestStatus by statusAttr

    /**
     * The ChangeScope context parameter confines status writes to a database change; the setter
     * replaces the stored value on this entity.
     */
    context(_: ChangeScope)
    public fun setStatus(status: RequestStatus) {
        set(this, statusAttr, status)
    }

    companion object : EntityType<RequestAvailableReleaseDetailsEntity>(
        RequestAvailableReleaseDetailsEntity::class, ::RequestAvailableReleaseDetailsEntity
    ) {
        /**
         * Indexed as unique, so each release UUID belongs to at most one details request entity.
         */
        private val releaseIdAttr: Required<Uuid> = requiredTransient("releaseId", Indexing.UNIQUE)
        private val statusAttr: Required<RequestStatus> = requiredTransient("status")
    }
}
