/*
 * Builds the action that reveals the context's workspace roots in the operating system's file
 * manager. Its visibility, label and click handler are recomputed together. It is hidden for
 * non-local workspaces or ones without roots, is labelled with the file manager's name, and opens
 * each root in turn.
 */
package com.jetbrains.toolbox.platform.workspace.ui.actions.impl

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceActionTags
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceActions
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceDataKeys
import okio.Path.Companion.toPath

fun showWorkspaceInFileManager(osIntegrationManager: OSIntegrationManager): Action {
  return buildAction(
    WorkspaceActions.showInFileManager,
    trl("Show in file manager"),
  ) {
    val workspace = required(WorkspaceDataKeys.workspace)
    tags(WorkspaceActionTags.default)

    dynamic {
      // The callback captures these roots, so it opens the same paths the visibility check saw.
      val wsPaths = workspace.value.roots
      // Only local workspaces with at least one root can be shown
      hidden = !workspace.value.environment.isLocal || wsPaths.isEmpty()

      name =
        trl(
          "Show in {{fileManager}}",
          "fileManager" to osIntegrationManager.fileManagerName
        )

      callback {
        wsPaths.forEach {
          osIntegrationManager.openPath(it.toPath())
        }
      }
    }
  }
}
