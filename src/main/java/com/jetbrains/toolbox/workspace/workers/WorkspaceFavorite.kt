/*
 * Groups a workspace id, its root strings and its favorite flag.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.toolbox.platform.workspace.WorkspaceId

private data class WorkspaceFavorite(
    val id: WorkspaceId,
    val roots: Set<String>,
    val favorite: Boolean
)
