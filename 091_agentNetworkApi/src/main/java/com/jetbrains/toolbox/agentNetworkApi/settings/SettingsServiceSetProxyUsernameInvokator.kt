/*
 * Hands the first RPC parameter to SettingsService.setProxyUsername and returns its result.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import kotlinx.rpc.descriptor.RpcInvokator

internal object SettingsServiceSetProxyUsernameInvokator : RpcInvokator.Method<SettingsService> {
    override suspend fun call(service: SettingsService, parameters: Array<Any?>): Any? {
        // A null or non-String element fails the cast, so the setter never receives null.
        return service.setProxyUsername(parameters[0] as String)
    }
}
