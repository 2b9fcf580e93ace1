/*
 * Replaces the whole shared map of open methods per workspace with one built from the given list,
 * so workspaces missing from the list drop out.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.WorkspaceOpenMethods
import com.jetbrains.toolbox.platform.workspace.WorkspaceId

import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun applyOpenMethodsByWorkspace(
  openMethodsByWorkspaceId: MutableStateFlow<Map<WorkspaceId, List<OpenMethod>>>,
  methods: List<WorkspaceOpenMethods>,
) {
  // If two entries map to the same workspace id, associate keeps the later entry's methods.
  val openMethods = methods.associate { workspaceId(it.workspaceId) to it.openMethods }
  openMethodsByWorkspaceId.value = openMethods
}
