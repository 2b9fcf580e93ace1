/*
 * Stores one filesystem path per workspace root entity. The path attribute is uniquely indexed, so
 * upsert reuses the entity already holding a given path and otherwise creates a new one.
 */
package com.jetbrains.app.workspaces

import com.jetbrains.libraries.ex.serialization.PathSerializer
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.upsert
import java.nio.file.Path

class WorkspaceRootEntity(override val eid: Int) : Entity {
  val path: Path by pathAttr

  companion object : EntityType<WorkspaceRootEntity>(WorkspaceRootEntity::class, ::WorkspaceRootEntity) {
    private val pathAttr: Required<Path> = requiredValue("path", PathSerializer, Indexing.UNIQUE)

    context(_: ChangeScope)
    /**
     * Must run inside a ChangeScope, and the empty block sets no attributes beyond the path.
     */
    fun upsert(path: Path): WorkspaceRootEntity = upsert(pathAttr, path) {}
  }
}
