/*
 * Links a workspace to an open method with a priority, one entity per pair. A unique composite
 * string key makes upsert update an existing pair instead of duplicating it, and findByWorkspaceId
 * reads through the indexed workspace id and orders the results.
 */
package com.jetbrains.toolbox.platform.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.rhizomedb.upsert
import kotlinx.serialization.builtins.serializer

class WorkspaceOpenMethodEntity(override val eid: Int) : Entity {
  val openMethodId: OpenMethodId get() = getRequired(openMethodIdAttr)
  internal val priority: Int get() = getRequired(priorityAttr)

  companion object : EntityType<WorkspaceOpenMethodEntity>(WorkspaceOpenMethodEntity::class, ::WorkspaceOpenMethodEntity) {
    private val idAttr = requiredValue("id", String.serializer(), Indexing.UNIQUE)
    // Copies of the referenced entities' ids, indexed so lookups by id need not go through the
    // references.
    private val workspaceIdAttr = requiredValue("workspace-id", WorkspaceId.serializer(), Indexing.INDEXED)
    private val openMethodIdAttr = requiredValue("open-method-id", OpenMethodId.serializer(), Indexing.INDEXED)
    private val priorityAttr = requiredValue("priority", Int.serializer())
    private val workspaceAttr = requiredRef<WorkspaceEntity>("workspace")
    private val openMethodAttr = requiredRef<OpenMethodEntity>("open-method")

    // Composite unique key of a workspace/open-method pair
    private fun id(workspaceId: WorkspaceId, openMethodId: OpenMethodId): String = "${workspaceId}/${openMethodId}"

    // Only reads, so unlike upsert it needs no ChangeScope.
    fun exists(workspaceId: WorkspaceId, openMethodId: OpenMethodId) : Boolean = entity(idAttr, id(workspaceId, openMethodId)) != null

    context(_: ChangeScope)
    // For workspace id W and open method id M the key is "W/M", so upserting the same pair again
    // only rewrites its refs, copied ids and priority.
    fun upsert(
      workspace: WorkspaceEntity,
      openMethod: OpenMethodEntity,
      priority: Int,
    ) : WorkspaceOpenMethodEntity = upsert(idAttr, id(workspace.id, openMethod.id)) {
      it[workspaceAttr] = workspace
      it[workspaceIdAttr] = workspace.id
      it[openMethodAttr] = openMethod
      it[openMethodIdAttr] = openMethod.id
      it[priorityAttr] = priority
    }

    // Sorted ascending, so the smallest priority value comes first, and sortedBy is stable, so
    // ties keep the query's order.
    fun findByWorkspaceId(
      workspaceId: WorkspaceId,
    ) : List<WorkspaceOpenMethodEntity> =
      entities(workspaceIdAttr, workspaceId).sortedBy { it.priority }
  }
}
