/*
 * Tracks course-open requests as database entities, each holding a request id, the request, its
 * course id and a current state. Inside a change scope, create starts an entity in the Started
 * state, and updateState replaces that state. Remove deletes the entity. Both updateState and
 * remove look the entity up by id and do nothing when none matches. Reads work by id, by the
 * request itself or by course id, and a course id can return several entities.
 */
package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.feature.academy.openCourse.OpenCourseRequest
import com.jetbrains.toolbox.feature.academy.openCourse.OpenCourseRequestId

class OpenCourseEntity(override val eid: EID) : Entity {
    val id: OpenCourseRequestId by idAttr

    /**
     * This stays private, so other code reaches an entity through get(request) rather than reading
     * the request back.
     */
    private val request: OpenCourseRequest by requestAttr

    val state: OpenCourseState by stateAttr

    companion object : EntityType<OpenCourseEntity>(OpenCourseEntity::class, ::OpenCourseEntity) {
        private val idAttr = requiredValue("id", OpenCourseRequestId.serializer(), Indexing.UNIQUE)
        /**
         * With a unique index, get(request) resolves to at most one entity.
         */
        private val requestAttr = requiredTransient<OpenCourseRequest>("request", Indexing.UNIQUE)
        private val stateAttr = requiredTransient<OpenCourseState>("state")
        /**
         * This index is not unique, so one course id may match several entities. Create copies the
         * value from the request so that getByCourseId can query it.
         */
        private val courseIdAttr = requiredTransient<String>("courseId", Indexing.INDEXED)

        fun get(id: OpenCourseRequestId): OpenCourseEntity? = entity(idAttr, id)

        fun get(request: OpenCourseRequest): OpenCourseEntity? = entity(requestAttr, request)

        fun getByCourseId(courseId: String): Set<OpenCourseEntity> = entities(courseIdAttr, courseId)

        context(_: ChangeScope)
        fun create(id: OpenCourseRequestId, request: OpenCourseRequest): OpenCourseEntity =
            new {
                it.set(idAttr, id)
                it.set(requestAttr, request)
                it.set(courseIdAttr, request.courseId)
                it.set(stateAttr, OpenCourseState.Started)
            }

        context(_: ChangeScope)
        fun updateState(id: OpenCourseRequestId, state: OpenCourseState) {
            entity(idAttr, id)?.also { openCourseEntity ->
                openCourseEntity.set(stateAttr, state)
            }
        }

        context(_: ChangeScope)
        fun remove(id: OpenCourseRequestId) {
            entity(idAttr, id)?.also { openCourseEntity ->
                openCourseEntity.delete()
            }
        }
    }
}
