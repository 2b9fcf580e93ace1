/*
 * Groups a workspace with its status and action presentation as one read-only value, and either of
 * the last two may be null.
 */
package com.jetbrains.toolbox.platform.workspace.ui

import com.jetbrains.toolbox.platform.actions.ActionPresentation
import com.jetbrains.toolbox.platform.workspace.WorkspaceEntity
import com.jetbrains.toolbox.platform.workspace.requests.WorkspaceStatusEntity

class WorkspacePresentation(
    val workspace: WorkspaceEntity,
    val status: WorkspaceStatusEntity?,
    val method: ActionPresentation?,
)
