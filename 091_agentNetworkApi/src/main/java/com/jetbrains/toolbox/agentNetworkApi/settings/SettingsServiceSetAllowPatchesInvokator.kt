/*
 * Passes the first RPC parameter to SettingsService.setAllowPatches and returns its result.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import kotlinx.rpc.descriptor.RpcInvokator

internal object SettingsServiceSetAllowPatchesInvokator : RpcInvokator.Method<SettingsService> {
    override suspend fun call(service: SettingsService, parameters: Array<Any?>): Any? {
        // A null or non-Boolean first element makes the cast throw, so the setter is never
        // reached.
        return service.setAllowPatches(parameters[0] as Boolean)
    }
}
