/*
 * Within one kernel change block, reads the required workspace, records a removal request for its
 * id and then deletes the entity.
 */
package com.jetbrains.toolbox.platform.workspace.ui.actions.impl

import com.jetbrains.toolbox.platform.actions.PerformScope
import com.jetbrains.toolbox.platform.actions.Requirement
import com.jetbrains.toolbox.platform.workspace.WorkspaceEntity
import com.jetbrains.toolbox.platform.workspace.requests.RemoveWorkspaceRequest
import fleet.kernel.change

internal suspend fun removeWorkspaceTransaction(actionScope: PerformScope, requirement: Requirement<WorkspaceEntity>) {
    change {
        val workspace = with(actionScope) { requirement.value }
        // The request is created while the entity still exists, using its id.
        RemoveWorkspaceRequest.new(workspace.id)
        delete(workspace)
    }
}
