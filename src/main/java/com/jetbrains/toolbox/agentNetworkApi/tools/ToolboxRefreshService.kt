/*
 * A kotlinx.rpc contract whose one suspend call asks the remote side to schedule a refresh.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.annotations.Rpc

@Rpc
interface ToolboxRefreshService {
    suspend fun scheduleRefresh()
}
