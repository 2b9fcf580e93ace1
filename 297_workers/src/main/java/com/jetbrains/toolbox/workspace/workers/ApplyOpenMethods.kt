/*
 * Replaces the shared open-methods state with a map built from one incoming list, keyed by each
 * entry's workspace id.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.WorkspaceOpenMethods
import com.jetbrains.toolbox.platform.workspace.WorkspaceId
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun applyOpenMethods(
  openMethodsByWorkspaceId: MutableStateFlow<Map<WorkspaceId, List<OpenMethod>>>,
  methods: List<WorkspaceOpenMethods>,
) {
  // The whole map is reassigned, so workspaces absent from this list drop out, and for a duplicate
  // id associate keeps the later entry.
  openMethodsByWorkspaceId.value = methods.associate { workspaceOpenMethods ->
    workspaceOpenMethods.workspaceId.workspaceId() to workspaceOpenMethods.openMethods
  }
}
