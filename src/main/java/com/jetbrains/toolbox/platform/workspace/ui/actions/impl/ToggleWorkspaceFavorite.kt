/*
 * Builds an action tagged hidden that flips the favorite flag of the workspace from the data
 * context. Its label follows the current flag, and a click writes the opposite value inside a
 * change block on a launched coroutine.
 */
package com.jetbrains.toolbox.platform.workspace.ui.actions.impl

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceActionTags
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceActions
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceDataKeys
import fleet.kernel.change
import kotlinx.coroutines.launch

fun toggleWorkspaceFavorite(): Action = buildAction(
    id = WorkspaceActions.favorite,
    name = trl("Add to favorites"),
) {
    val workspaceKey = required(WorkspaceDataKeys.workspace)
    tags(WorkspaceActionTags.hidden)

    dynamic {
        // The callback writes the negation of this captured value and does not read the flag
        // again; e.g. with true, the name is "Remove from favorites" and a click writes false.
        val isFavorite = workspaceKey.value.favorite
        name = if (isFavorite) trl("Remove from favorites") else trl("Add to favorites")
        callback {
            coroutineScope.launch {
                change {
                    workspaceKey.value.setFavorite(!isFavorite)
                }
            }
        }
    }
}
