/*
 * Hands the first RPC parameter to SettingsService.setProxyPort and returns its result.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import kotlinx.rpc.descriptor.RpcInvokator

internal object SettingsServiceSetProxyPortInvokator : RpcInvokator.Method<SettingsService> {
    override suspend fun call(service: SettingsService, parameters: Array<Any?>): Any? {
        // The element must be a boxed Int; a Long such as 8080L fails the cast.
        return service.setProxyPort(parameters[0] as Int)
    }
}
