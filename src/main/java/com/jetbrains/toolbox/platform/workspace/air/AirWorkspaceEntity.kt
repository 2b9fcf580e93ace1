/*
 * Declares a workspace entity whose roots come from a many-valued reference attribute named
 * "roots" instead of a field stored on the object.
 */
package com.jetbrains.toolbox.platform.workspace.air

import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.app.workspaces.WorkspaceRootEntity
import com.jetbrains.rhizomedb.Attributes

class AirWorkspaceEntity(override val eid: Int) : WorkspaceEntity() {
	companion object : WorkspaceEntity.Type<AirWorkspaceEntity>(AirWorkspaceEntity.Companion::class, ::AirWorkspaceEntity) {
		private val rootsAttr: Many<WorkspaceRootEntity> = manyRef("roots")
	}

	/**
	 * Reads are delegated to the companion's rootsAttr.
	 */
	override val roots: Set<WorkspaceRootEntity> by rootsAttr
}
