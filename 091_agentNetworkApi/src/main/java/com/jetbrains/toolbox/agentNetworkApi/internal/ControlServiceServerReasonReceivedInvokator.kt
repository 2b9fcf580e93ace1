/*
 * Routes a generic RPC invocation to ControlService.serverReasonReceived.
 */
package com.jetbrains.toolbox.agentNetworkApi.internal

import kotlinx.rpc.descriptor.RpcInvokator

internal object ControlServiceServerReasonReceivedInvokator : RpcInvokator.Method<ControlService> {
    override suspend fun call(service: ControlService, parameters: Array<Any?>): Any? {
        // The target takes no arguments, so the parameter array is never read.
        return service.serverReasonReceived()
    }
}
