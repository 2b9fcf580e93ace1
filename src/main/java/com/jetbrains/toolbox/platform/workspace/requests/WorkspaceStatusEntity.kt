/*
 * Keeps a timestamped log of status texts for each workspace and reads back the newest one. new
 * adds an entry stamped with the given instant, or with the wall clock's current time by default.
 * lastOrNull picks the entry with the latest instant among those for the workspace.
 */
package com.jetbrains.toolbox.platform.workspace.requests

import com.jetbrains.toolbox.platform.workspace.WorkspaceId
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.get
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.rhizome.WallClockEntity
import kotlin.time.Instant

class WorkspaceStatusEntity(override val eid: Int) : Entity {
  val text: LocalizableString get() = this[textAttr]

  companion object : EntityType<WorkspaceStatusEntity>(WorkspaceStatusEntity::class, ::WorkspaceStatusEntity) {
    private val workspaceAttr = requiredTransient<WorkspaceId>("workspace", Indexing.INDEXED)
    private val textAttr = requiredTransient<LocalizableString>("text")
    private val instantAttr = requiredTransient<Instant>("instant")

    context(_: ChangeScope)
    fun new(workspaceId: WorkspaceId, text: LocalizableString, instant: Instant = WallClockEntity.now()): WorkspaceStatusEntity {
      return new {
        it[workspaceAttr] = workspaceId
        it[textAttr] = text
        it[instantAttr] = instant
      }
    }

    fun lastOrNull(workspaceId: WorkspaceId): WorkspaceStatusEntity? {
      // The indexed workspace attribute narrows the search to that workspace. Returns null when
      // the workspace has no status, and on equal instants maxByOrNull keeps the first one it
      // finds.
      return entities(workspaceAttr, workspaceId).maxByOrNull { it[instantAttr] }
    }
  }
}
