package com.jetbrains.toolbox.platform.workspace.ui

import com.jetbrains.toolbox.platform.workspace.WorkspaceEntity

/** The workspaces in the order the project lists show them: favourites first, then the most recently modified. */
fun sortedWorkspaces(): List<WorkspaceEntity> =
    WorkspaceEntity.all().sortedWith(compareByDescending<WorkspaceEntity> { it.favorite }.thenByDescending { it.lastModified })
