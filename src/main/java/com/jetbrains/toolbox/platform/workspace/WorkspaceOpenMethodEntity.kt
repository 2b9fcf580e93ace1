/*
 * Links a workspace to one of its open methods with a priority, keeping one entity per workspace
 * and open method pair. upsert builds a composite key from both ids and writes it to the unique id
 * attribute, so calling it again for the same pair updates that entity's refs and priority instead
 * of adding a second one. Besides the refs, the raw ids are stored in indexed attributes, so
 * exists and findByWorkspaceId can look entities up by id alone. Writing needs a ChangeScope;
 * reading does not.
 */
package com.jetbrains.toolbox.platform.workspace

import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.toolbox.platform.workspace.WorkspaceId
import com.jetbrains.app.workspaces.open.OpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.OpenMethodId
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.upsert
import kotlinx.serialization.builtins.serializer

class WorkspaceOpenMethodEntity(override val eid: Int) : Entity {
  val openMethodId: OpenMethodId get() = this[openMethodIdAttr]
  internal val priority: Int get() = this[priorityAttr]

  companion object : EntityType<WorkspaceOpenMethodEntity>(WorkspaceOpenMethodEntity::class, ::WorkspaceOpenMethodEntity) {
    private val idAttr = requiredValue("id", String.serializer(), Indexing.UNIQUE)
    private val workspaceIdAttr = requiredValue("workspace-id", WorkspaceId.serializer(), Indexing.INDEXED)
    private val openMethodIdAttr = requiredValue("open-method-id", OpenMethodId.serializer(), Indexing.INDEXED)
    private val priorityAttr = requiredValue("priority", Int.serializer())

    private val workspaceAttr = requiredRef<WorkspaceEntity>("workspace")
    private val openMethodAttr = requiredRef<OpenMethodEntity>("open-method")

    context(_: ChangeScope)
    fun upsert(workspace: WorkspaceEntity, openMethod: OpenMethodEntity, priority: Int): WorkspaceOpenMethodEntity {
      // The key is the string forms of the two ids joined by a slash, so the same pair always
      // yields the same key and reaches the same entity.
      return upsert(idAttr, id(workspace.id, openMethod.id)) {
        it[workspaceAttr] = workspace
        it[workspaceIdAttr] = workspace.id
        it[openMethodAttr] = openMethod
        it[openMethodIdAttr] = openMethod.id
        it[priorityAttr] = priority
      }
    }

    fun exists(workspaceId: WorkspaceId, openMethodId: OpenMethodId): Boolean {
      return entity(idAttr, id(workspaceId, openMethodId)) != null
    }

    fun findByWorkspaceId(workspaceId: WorkspaceId): List<WorkspaceOpenMethodEntity> {
      // Lower priority values come first; sortedBy is stable, so entries with equal priority keep
      // the order that entities returns them in.
      return entities(workspaceIdAttr, workspaceId).sortedBy { it.priority }
    }

    // Unique key built from the workspace id and the open method id
    private fun id(workspaceId: WorkspaceId, openMethodId: OpenMethodId): String = "$workspaceId/$openMethodId"
  }
}
