/*
 * Invokes SettingsService.setLoggingLevel for an RPC call, passing on its one argument.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LoggingLevelDto
import kotlinx.rpc.descriptor.RpcInvokator

internal object SettingsServiceSetLoggingLevelInvokator : RpcInvokator.Method<SettingsService> {
    override suspend fun call(service: SettingsService, parameters: Array<Any?>): Any? {
        // The element must already be a LoggingLevelDto; an empty array or any other type fails
        // here, before the setter runs.
        return service.setLoggingLevel(parameters[0] as LoggingLevelDto)
    }
}
