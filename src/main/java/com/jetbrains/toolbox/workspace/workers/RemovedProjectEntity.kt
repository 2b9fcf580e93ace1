package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.project.ProjectId
import kotlin.time.Instant
import kotlinx.serialization.builtins.serializer

/**
 * A project whose workspace was removed, and when: the detected projects sent to the daemon carry
 * this instant.
 */
class RemovedProjectEntity(override val eid: EID) : Entity {
  val projectId: ProjectId by projectIdAttr
  val removedAt: Instant by removedAtAttr

  companion object : EntityType<RemovedProjectEntity>(RemovedProjectEntity::class, ::RemovedProjectEntity) {
    private val projectIdAttr = requiredValue("projectId", ProjectId.serializer(), Indexing.UNIQUE)
    private val removedAtAttr = requiredValue("removedAt", Instant.serializer())

    /** One entity per project: marking it again moves its instant to [at]. */
    context(_: ChangeScope)
    fun markRemoved(projectId: ProjectId, at: Instant): RemovedProjectEntity =
      RemovedProjectEntity.upsert(projectIdAttr, projectId) {
        it.set(removedAtAttr, at)
      }
  }
}
