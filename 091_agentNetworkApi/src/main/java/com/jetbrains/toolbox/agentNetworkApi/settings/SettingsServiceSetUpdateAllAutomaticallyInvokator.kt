/*
 * Forwards the first RPC parameter to SettingsService.setUpdateAllAutomatically and returns what
 * it yields.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import kotlinx.rpc.descriptor.RpcInvokator

internal object SettingsServiceSetUpdateAllAutomaticallyInvokator : RpcInvokator.Method<SettingsService> {
    override suspend fun call(service: SettingsService, parameters: Array<Any?>): Any? {
        // The cast throws for null or non-Boolean values, so the setter only sees a Boolean.
        return service.setUpdateAllAutomatically(parameters[0] as Boolean)
    }
}
