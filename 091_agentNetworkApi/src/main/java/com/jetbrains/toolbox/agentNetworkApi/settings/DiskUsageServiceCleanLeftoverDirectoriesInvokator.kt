/*
 * Dispatches an RPC call to DiskUsageService.cleanLeftoverDirectories with one argument taken from
 * the parameter array.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolDto
import kotlinx.rpc.descriptor.RpcInvokator

internal object DiskUsageServiceCleanLeftoverDirectoriesInvokator : RpcInvokator.Method<DiskUsageService> {
    override suspend fun call(service: DiskUsageService, parameters: Array<Any?>): Any? {
        // The first element must be a LeftoverToolDto; an empty array or any other type throws
        // before the service runs.
        return service.cleanLeftoverDirectories(parameters[0] as LeftoverToolDto)
    }
}
