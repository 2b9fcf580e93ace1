/*
 * Hands the first RPC parameter to SettingsService.setProxyConfigurationUrl and returns its
 * result.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import kotlinx.rpc.descriptor.RpcInvokator

internal object SettingsServiceSetProxyConfigurationUrlInvokator : RpcInvokator.Method<SettingsService> {
    override suspend fun call(service: SettingsService, parameters: Array<Any?>): Any? {
        // A null or non-String element fails the cast, so the setter never receives null.
        return service.setProxyConfigurationUrl(parameters[0] as String)
    }
}
