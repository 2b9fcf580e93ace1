/*
 * Routes an RPC call to DiskUsageService.cleanBackups, reading no parameters and returning its
 * result to the RPC layer.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import kotlinx.rpc.descriptor.RpcInvokator

internal object DiskUsageServiceCleanBackupsInvokator : RpcInvokator.Method<DiskUsageService> {
    override suspend fun call(service: DiskUsageService, parameters: Array<Any?>): Any? {
        return service.cleanBackups()
    }
}
