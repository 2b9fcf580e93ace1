/*
 * Hands the first RPC parameter to SettingsService.setProxyPassword and returns its result.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import kotlinx.rpc.descriptor.RpcInvokator

internal object SettingsServiceSetProxyPasswordInvokator : RpcInvokator.Method<SettingsService> {
    override suspend fun call(service: SettingsService, parameters: Array<Any?>): Any? {
        // A null or non-String element fails the cast, so the setter never receives null.
        return service.setProxyPassword(parameters[0] as String)
    }
}
