/*
 * Keeps each project's indexing progress as a transient rhizomedb entity. Creating and updating it
 * both require a ChangeScope, so these writes can only run inside a database change.
 */
package com.jetbrains.toolbox.embark

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.tools.model.ProjectId

class IndexingProgressEntity(override val eid: Int) : Entity {
  companion object : EntityType<IndexingProgressEntity>(IndexingProgressEntity::class, ::IndexingProgressEntity) {
    /**
     * Unique indexing allows at most one progress entity per project id.
     */
    val ProjectIdAttr = requiredTransient<ProjectId>("projectId", Indexing.UNIQUE)
    val ProgressAttr = requiredTransient<Int>("progress")

    context(_: ChangeScope)
    fun new(projectId: ProjectId): IndexingProgressEntity {
      return new {
        it.set(ProjectIdAttr, projectId)
        it.set(ProgressAttr, 0)
      }
    }
  }

  val projectId: ProjectId by ProjectIdAttr

  val progress: Int by ProgressAttr

  context(_: ChangeScope)
  fun updateIndexingProgress(newProgress: Int) {
    // Stores the value exactly as given, with no range check.
    this[ProgressAttr] = newProgress
  }
}
