/*
 * Routes a generic RPC invocation to NetworkProgressStateService.hide and returns its result.
 */
package com.jetbrains.toolbox.agentNetworkApi.progress

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import kotlinx.rpc.descriptor.RpcInvokator

internal object NetworkProgressStateServiceHideInvokator : RpcInvokator.Method<NetworkProgressStateService> {
    override suspend fun call(service: NetworkProgressStateService, parameters: Array<Any?>): Any? {
        // Only slot 0 is read, and it must be a non-null NetworkProgressId, or the cast throws.
        return service.hide(
            parameters[0] as NetworkProgressId,
        )
    }
}
