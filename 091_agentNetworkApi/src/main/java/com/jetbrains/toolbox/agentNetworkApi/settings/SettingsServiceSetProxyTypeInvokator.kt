/*
 * Invokes SettingsService.setProxyType for an RPC call, passing on its one argument.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.ProxyDto
import kotlinx.rpc.descriptor.RpcInvokator

internal object SettingsServiceSetProxyTypeInvokator : RpcInvokator.Method<SettingsService> {
    override suspend fun call(service: SettingsService, parameters: Array<Any?>): Any? {
        // Only parameters[0] is read, and it must be a ProxyDto.Type value, otherwise the cast
        // throws and nothing is changed.
        return service.setProxyType(parameters[0] as ProxyDto.Type)
    }
}
