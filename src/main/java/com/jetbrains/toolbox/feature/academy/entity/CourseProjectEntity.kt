/*
 * Stores each course's project progress as an entity keyed by a unique course id string, holding
 * one CourseProjectData value. Readers call courseProject to look it up by id and get null when
 * none exists. Writers call createOrUpdate within a change scope.
 */
package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.upsert

import fleet.kernel.DurableEntityType

import kotlinx.serialization.builtins.serializer

class CourseProjectEntity(override val eid: EID) : Entity {

  private val courseId: String by courseIdAttr
  val courseProjectData: CourseProjectData by courseProjectDataAttr

  companion object : DurableEntityType<CourseProjectEntity> (
    CourseProjectEntity::class, 1, ::CourseProjectEntity
  ){
    fun courseProject(id: String): CourseProjectEntity? {
      return courseIdAttr.entity(id)
    }

    context(_: ChangeScope)
    fun createOrUpdate(courseId: String,
                       courseData: CourseProjectData): CourseProjectEntity {
      // Upserting on the unique id attribute means a second call with the same courseId replaces
      // the stored data rather than creating another entity.
      return upsert(CourseProjectEntity, courseIdAttr, courseId)
      {
        it[courseProjectDataAttr] = courseData
      }
    }


    private val courseIdAttr = requiredValue("id", String.serializer(), Indexing.UNIQUE)

    private val courseProjectDataAttr = requiredTransient<CourseProjectData>("courseProjectData")
  }
}
