/*
 * Maps an RPC call to DiskUsageService.cleanAllLeftoverDirectories; the parameter array is never
 * read and the result passes straight back.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import kotlinx.rpc.descriptor.RpcInvokator

internal object DiskUsageServiceCleanAllLeftoverDirectoriesInvokator : RpcInvokator.Method<DiskUsageService> {
    override suspend fun call(service: DiskUsageService, parameters: Array<Any?>): Any? {
        return service.cleanAllLeftoverDirectories()
    }
}
