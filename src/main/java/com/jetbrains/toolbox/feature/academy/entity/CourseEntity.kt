/*
 * Models a course as a database entity whose properties read from attributes declared in the
 * companion. Writes go through createOrUpdate inside a change scope. It upserts on the unique id,
 * so repeating an id overwrites that entity's fields instead of adding a second course.
 */
package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.upsert

import fleet.kernel.DurableEntityType

import kotlinx.serialization.builtins.serializer

class CourseEntity(override val eid: EID): Entity {

  val id: String by idAttr
  val externalId: String by externalIdAttr
  val courseData: CourseData by courseDataAttr

  companion object : DurableEntityType<CourseEntity>(
    CourseEntity::class, 3, ::CourseEntity
  ) {
    private val idAttr = requiredValue("id", String.serializer(), Indexing.UNIQUE)
    private val externalIdAttr = requiredValue("externalId", String.serializer())
    /**
     * Unlike the two string attributes, courseData is declared transient and given no serializer.
     */
    private val courseDataAttr = requiredTransient<CourseData>("courseData")

    context(_: ChangeScope)
    fun createOrUpdate(id: String,
                       externalId: String,
                       courseData: CourseData): CourseEntity {
      return upsert(CourseEntity, idAttr, id) {
        it[idAttr] = id
        it[externalIdAttr] = externalId
        it[courseDataAttr] = courseData
      }
    }
  }
}
