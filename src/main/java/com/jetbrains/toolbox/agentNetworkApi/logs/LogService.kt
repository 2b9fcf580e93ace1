/*
 * Declares an RPC service whose getLogs call returns a Flow that streams strings to the caller.
 */
package com.jetbrains.toolbox.agentNetworkApi.logs

import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

@Rpc
interface LogService {
    fun getLogs(): Flow<String>
}
