/*
 * Forwards an RPC call to SettingsService.throwException with no arguments; whatever it returns or
 * throws reaches the RPC layer unchanged.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import kotlinx.rpc.descriptor.RpcInvokator

internal object SettingsServiceThrowExceptionInvokator : RpcInvokator.Method<SettingsService> {
    override suspend fun call(service: SettingsService, parameters: Array<Any?>): Any? {
        return service.throwException()
    }
}
