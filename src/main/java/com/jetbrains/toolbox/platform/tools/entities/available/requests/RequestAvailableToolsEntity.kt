/*
 * Tracks a request for the available tools as a database entity keyed by a reason string; request
 * creates one in the Loading status, findByReason looks it up, and setStatus moves it on inside a
 * change.
 */
package com.jetbrains.toolbox.platform.tools.entities.available.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.tools.entities.available.RequestStatus

public class RequestAvailableToolsEntity(override val eid: EID) : Entity {

    private val reason: String by reasonAttr

    public val status: RequestStatus by statusAttr

    context(_: ChangeScope)
    public fun setStatus(status: RequestStatus) {
        set(this, statusAttr, status)
    }

    companion object : EntityType<RequestAvailableToolsEntity>(
        RequestAvailableToolsEntity::class, ::RequestAvailableToolsEntity
    ) {
        /**
         * Indexed as unique, so each reason names at most one request, which lets findByReason
         * return a single nullable entity.
         */
        private val reasonAttr: Required<String> = requiredTransient("reason", Indexing.UNIQUE)
        private val statusAttr: Required<RequestStatus> = requiredTransient("status")

        context(_: ChangeScope)
        fun request(reason: String): RequestAvailableToolsEntity = new {
            it.set(reasonAttr, reason)
            it.set(statusAttr, RequestStatus.Loading())
        }

        /**
         * Returns null when no request carries this reason; unlike request, it needs no
         * ChangeScope.
         */
        fun findByReason(reason: String): RequestAvailableToolsEntity? = reasonAttr.entity(reason)
    }
}
