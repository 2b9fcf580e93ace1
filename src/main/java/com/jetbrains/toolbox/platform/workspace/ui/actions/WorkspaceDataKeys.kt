/*
 * Defines the typed context key through which actions receive their target workspace entity.
 */
package com.jetbrains.toolbox.platform.workspace.ui.actions

import com.jetbrains.toolbox.platform.actions.context.dataKey
import com.jetbrains.toolbox.platform.workspace.WorkspaceEntity

object WorkspaceDataKeys {
  val workspace = dataKey<WorkspaceEntity>("workspace")
}
