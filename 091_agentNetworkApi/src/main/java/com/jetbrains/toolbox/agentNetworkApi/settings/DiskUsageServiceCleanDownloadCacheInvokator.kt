/*
 * Routes an RPC call to DiskUsageService.cleanDownloadCache without reading any parameters,
 * handing the method's result straight back to the caller.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import kotlinx.rpc.descriptor.RpcInvokator

internal object DiskUsageServiceCleanDownloadCacheInvokator : RpcInvokator.Method<DiskUsageService> {
    override suspend fun call(service: DiskUsageService, parameters: Array<Any?>): Any? {
        return service.cleanDownloadCache()
    }
}
