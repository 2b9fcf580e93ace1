/*
 * Feeds each list received on the channel into applyOpenMethodsByWorkspace, so the state flow ends
 * up holding the mapping of the most recent list.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.WorkspaceOpenMethods
import com.jetbrains.toolbox.platform.workspace.WorkspaceId

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.consumeAsFlow

internal suspend fun collectOpenMethodsByWorkspace(
  incoming: ReceiveChannel<List<WorkspaceOpenMethods>>,
  openMethodsByWorkspaceId: MutableStateFlow<Map<WorkspaceId, List<OpenMethod>>>
) {
  // consumeAsFlow allows this channel to be collected only once and cancels it when collection
  // ends. collectLatest cancels an unfinished update when a newer list arrives.
  incoming.consumeAsFlow().collectLatest { methods ->
    applyOpenMethodsByWorkspace(openMethodsByWorkspaceId, methods)
  }
}
