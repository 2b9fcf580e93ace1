/*
 * Registers a daemon-discovered workspace as an entity keyed by its workspace id, with its root
 * directories held as references to root entities. upsert must run in a change scope and rewrites
 * all fields on each call.
 */
package com.jetbrains.toolbox.workspace.workers.entity

import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.toolbox.platform.workspace.WorkspaceId
import com.jetbrains.app.workspaces.WorkspaceRootEntity
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.upsert
import java.nio.file.Path
import kotlin.time.Instant

class DaemonWorkspaceEntity(override val eid: Int) : WorkspaceEntity() {
  override val roots: Set<WorkspaceRootEntity> by rootsAttr

  companion object : WorkspaceEntity.Type<DaemonWorkspaceEntity>(DaemonWorkspaceEntity.Companion::class, ::DaemonWorkspaceEntity) {
    private val rootsAttr = manyRef<WorkspaceRootEntity>("roots")

    context(scope: ChangeScope)
    fun upsert(
      id: WorkspaceId,
      paths: Set<Path>,
      title: String,
      location: String,
      lastModified: Instant?,
    ): DaemonWorkspaceEntity = scope.upsert(this, idAttr, id) {
      it.fill(id, title, location, lastModified)
      // Each path is upserted into a root entity; the new set replaces earlier roots, and an empty
      // paths set leaves none.
      it.set(rootsAttr, paths.map { path -> WorkspaceRootEntity.upsert(path) }.toSet())
    }
  }
}
