/*
 * Routes a generic RPC invocation to ControlService.sendClientDisconnect.
 */
package com.jetbrains.toolbox.agentNetworkApi.internal

import kotlinx.rpc.descriptor.RpcInvokator

internal object ControlServiceSendClientDisconnectInvokator : RpcInvokator.Method<ControlService> {
    override suspend fun call(service: ControlService, parameters: Array<Any?>): Any? {
        // Slot 0 must hold a non-null ClientDisconnectReason, or the cast throws.
        return service.sendClientDisconnect(
            parameters[0] as ClientDisconnectReason,
        )
    }
}
