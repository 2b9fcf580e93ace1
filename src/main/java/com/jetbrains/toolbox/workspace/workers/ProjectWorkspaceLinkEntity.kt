package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.workspace.WorkspaceId
import com.jetbrains.toolbox.project.ProjectId

/**
 * The workspace the daemon gave a detected project, so the project can be marked removed when
 * that workspace goes away.
 */
class ProjectWorkspaceLinkEntity(override val eid: EID) : Entity {
  val projectId: ProjectId by projectIdAttr
  val workspaceId: WorkspaceId by workspaceIdAttr

  companion object : EntityType<ProjectWorkspaceLinkEntity>(ProjectWorkspaceLinkEntity::class, ::ProjectWorkspaceLinkEntity) {
    private val projectIdAttr = requiredValue("projectId", ProjectId.serializer(), Indexing.UNIQUE)
    private val workspaceIdAttr = requiredValue("workspaceId", WorkspaceId.serializer())

    /** One link per project: linking it again points it at [workspaceId]. */
    context(_: ChangeScope)
    fun link(projectId: ProjectId, workspaceId: WorkspaceId): ProjectWorkspaceLinkEntity =
      ProjectWorkspaceLinkEntity.upsert(projectIdAttr, projectId) {
        it.set(workspaceIdAttr, workspaceId)
      }
  }
}
