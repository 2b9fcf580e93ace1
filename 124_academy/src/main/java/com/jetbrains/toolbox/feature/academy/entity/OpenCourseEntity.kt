/*
 * Keeps one database entity per course-opening request, found either by its unique id or by the
 * request object itself, and carries a transient OpenCourseState for it. Callers create it inside
 * a ChangeScope with state Started, then advance that state by id through updateState and delete
 * it by id through remove; both calls do nothing when no entity has that id.
 */
package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.feature.academy.openCourse.OpenCourseRequest
import com.jetbrains.toolbox.feature.academy.openCourse.OpenCourseRequestId

/**
 * Entity representing a course-opening request.
 */
class OpenCourseEntity(override val eid: EID) : Entity {

    companion object : EntityType<OpenCourseEntity>(OpenCourseEntity::class, ::OpenCourseEntity) {
        private val idAttr = requiredValue("id", OpenCourseRequestId.serializer(), Indexing.UNIQUE)
        /**
         * The request lives only in memory but is still indexed as unique, so get(request)
         * resolves to at most one entity.
         */
        private val requestAttr = requiredTransient<OpenCourseRequest>("request", Indexing.UNIQUE)

        // The state machine is transient and not persisted.
        private val stateAttr = requiredTransient<OpenCourseState>("state")

        fun get(id: OpenCourseRequestId): OpenCourseEntity? = entity(idAttr, id)
        fun get(request: OpenCourseRequest): OpenCourseEntity? = entity(requestAttr, request)

        context(_: ChangeScope)
        /**
         * All three attributes are declared required, so each is set here when the entity is
         * built.
         */
        fun create(id: OpenCourseRequestId, request: OpenCourseRequest): OpenCourseEntity = new {
            it[idAttr] = id
            it[requestAttr] = request
            it[stateAttr] = OpenCourseState.Started
        }

        context(_: ChangeScope)
        fun updateState(id: OpenCourseRequestId, state: OpenCourseState) {
            val openCourse = entity(idAttr, id) ?: return
            openCourse[stateAttr] = state
        }

        context(_: ChangeScope)
        fun remove(id: OpenCourseRequestId) {
            entity(idAttr, id)?.delete()
        }
    }

    val id by idAttr
    val request by requestAttr
    val state by stateAttr
}
