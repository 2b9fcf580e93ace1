package com.jetbrains.toolbox.platform.workspace.ui.actions

import com.jetbrains.toolbox.platform.actions.ActionId

/**
 * Build-in actions that the workspace API provides.
 * In context of WorkspaceDataKeys.workspace
 */
object WorkspaceActions {
    /**
     * Favorite or unfavourite the workspace
     */
    val favorite: ActionId = ActionId("workspace.favorite")

    /**
     * Remove workspace from the list
     */
    val remove: ActionId = ActionId("workspace.remove")

    /**
     * Show workspace in the file manager
     */
    val showInFileManager: ActionId = ActionId("workspace.show-in-file-manager")
}
