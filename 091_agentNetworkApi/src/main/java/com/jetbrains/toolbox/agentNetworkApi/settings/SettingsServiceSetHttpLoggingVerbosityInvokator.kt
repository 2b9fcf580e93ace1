/*
 * Turns an RPC call into SettingsService.setHttpLoggingVerbosity, passing its single argument
 * through.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.HttpLoggingVerbosityDto
import kotlinx.rpc.descriptor.RpcInvokator

internal object SettingsServiceSetHttpLoggingVerbosityInvokator : RpcInvokator.Method<SettingsService> {
    override suspend fun call(service: SettingsService, parameters: Array<Any?>): Any? {
        // Only parameters[0] is read; it must already be an HttpLoggingVerbosityDto, otherwise the
        // cast throws and nothing is changed.
        return service.setHttpLoggingVerbosity(parameters[0] as HttpLoggingVerbosityDto)
    }
}
