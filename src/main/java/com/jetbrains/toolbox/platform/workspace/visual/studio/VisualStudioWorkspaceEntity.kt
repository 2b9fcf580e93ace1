/*
 * Models a Visual Studio workspace as an entity: the companion declares the stored attributes, the
 * properties read them by delegation, and `roots` wraps the single required root in a set.
 */
package com.jetbrains.toolbox.platform.workspace.visual.studio

import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.app.workspaces.WorkspaceRootEntity
import com.jetbrains.libraries.ex.serialization.PathSerializer
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Indexing
import java.nio.file.Path

class VisualStudioWorkspaceEntity(override val eid: EID) : WorkspaceEntity() {
    companion object : Type<VisualStudioWorkspaceEntity>(VisualStudioWorkspaceEntity.Companion::class, ::VisualStudioWorkspaceEntity) {
        /**
         * The solution path is required, and PathSerializer converts the Path value for storage.
         */
        val slnFileAttr = requiredValue("slnFile", PathSerializer, Indexing.UNIQUE)
        val rootAttr = requiredRef<WorkspaceRootEntity>("root")
    }

    /**
     * Reads go through slnFileAttr by delegation, so each access returns the entity's stored
     * value.
     */
    val slnFile: Path by slnFileAttr

    val root: WorkspaceRootEntity by rootAttr

    // A Visual Studio workspace has exactly one root.
    override val roots: Set<WorkspaceRootEntity>
        get() = setOf(root)
}
