/*
 * Marks a course project record id as excluded by storing it in a durable database entity. The id
 * attribute is uniquely indexed, so each id maps to at most one entity. Callers run exclude inside
 * a change scope, and repeating it for the same id upserts onto the matching entity instead of
 * adding another.
 */
package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.upsert
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

class ExcludedCourseProjectEntity(override val eid: EID) : Entity {
    val courseProjectRecordId: CourseProjectRecordId by courseProjectRecordIdAttr

    companion object : DurableEntityType<ExcludedCourseProjectEntity>(
        ExcludedCourseProjectEntity::class,
        1,
        ::ExcludedCourseProjectEntity,
    ) {
        /**
         * The unique index is what lets upsert find an existing entity by this value.
         */
        private val courseProjectRecordIdAttr =
            requiredValue("courseProjectRecordId", CourseProjectRecordId.serializer(), Indexing.UNIQUE)

        context(_: ChangeScope)
        fun exclude(courseProjectRecordId: CourseProjectRecordId): ExcludedCourseProjectEntity =
            upsert(
                ExcludedCourseProjectEntity,
                courseProjectRecordIdAttr,
                courseProjectRecordId,
            ) {
                it.set(Durable.storageKeyAttr, toolboxStorageKey)
            }
    }
}
