/*
 * RPC contract with a single suspending call that schedules a stop.
 */
package com.jetbrains.toolbox.gateway.remote

import kotlinx.rpc.annotations.Rpc

@Rpc
interface ToolboxApplicationService {
    /**
     * Schedules a stop.
     */
    suspend fun scheduleStop()
}
