/*
 * Builds a Koin module whose definition block passes five workspace and request objects to entity,
 * one call each.
 */
package com.jetbrains.toolbox.platform.workspace.koin

import com.jetbrains.toolbox.platform.workspace.OpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.WorkspaceEntity
import com.jetbrains.toolbox.platform.workspace.WorkspaceOpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.requests.RemoveWorkspaceRequest
import com.jetbrains.toolbox.platform.workspace.requests.WorkspaceStatusEntity
import org.koin.dsl.module

val platformWorkspaceModule = module {
  // Each argument is an object or companion reference, not a newly constructed instance, so the
  // same value is handed to entity every time this block runs.
  entity(OpenMethodEntity)
  entity(RemoveWorkspaceRequest)
  entity(WorkspaceEntity)
  entity(WorkspaceOpenMethodEntity)
  entity(WorkspaceStatusEntity)
}
