/*
 * Forwards the first RPC parameter to SettingsService.setInstantRollback and returns what it
 * yields.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import kotlinx.rpc.descriptor.RpcInvokator

internal object SettingsServiceSetInstantRollbackInvokator : RpcInvokator.Method<SettingsService> {
    override suspend fun call(service: SettingsService, parameters: Array<Any?>): Any? {
        // The cast throws for null or non-Boolean values, so the setter only sees a real Boolean.
        return service.setInstantRollback(parameters[0] as Boolean)
    }
}
