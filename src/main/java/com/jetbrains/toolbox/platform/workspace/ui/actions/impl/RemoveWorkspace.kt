/*
 * Builds the action that removes the workspace supplied in the action context. It is bound to the
 * common remove-workspace trigger with direct shortcuts disabled. A click launches a coroutine
 * that records a RemoveWorkspaceRequest for the workspace id inside a kernel change.
 */
package com.jetbrains.toolbox.platform.workspace.ui.actions.impl

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.CommonTrigger
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.workspace.requests.RemoveWorkspaceRequest
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceActionTags
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceActions
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceDataKeys
import fleet.kernel.change
import kotlinx.coroutines.launch

fun removeWorkspace(): Action {
  return buildAction(
    WorkspaceActions.remove,
    trl("Remove project"),
  ) {
    shortcutBuilder {
      bind(CommonTrigger.RemoveWorkspace)
      disableDirectShortcuts()
    }

    val workspace = required(WorkspaceDataKeys.workspace)
    tags(WorkspaceActionTags.default)

    callback {
      coroutineScope.launch {
        // The request entity is created inside change, the block in which kernel entities are
        // written.
        change {
          RemoveWorkspaceRequest.new(workspace.value.id)
        }
      }
    }
  }
}
