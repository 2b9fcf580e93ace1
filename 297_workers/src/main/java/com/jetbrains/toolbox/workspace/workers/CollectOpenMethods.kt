/*
 * Drains a channel of open-method lists and writes each list into the shared state flow through
 * applyOpenMethods, in arrival order.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.WorkspaceOpenMethods
import com.jetbrains.toolbox.platform.workspace.WorkspaceId
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * consumeAsFlow lets the channel be collected only once and cancels it when collection ends;
 * collectLatest cancels an unfinished apply if a newer list arrives.
 */
internal suspend fun collectOpenMethods(
  incoming: ReceiveChannel<List<WorkspaceOpenMethods>>,
  openMethodsByWorkspaceId: MutableStateFlow<Map<WorkspaceId, List<OpenMethod>>>,
) = incoming.consumeAsFlow().collectLatest { methods ->
  applyOpenMethods(openMethodsByWorkspaceId, methods)
}
