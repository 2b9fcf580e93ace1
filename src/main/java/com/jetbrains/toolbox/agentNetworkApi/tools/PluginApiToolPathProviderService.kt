/*
 * Declares a kotlinx.rpc service whose one suspending call submits path strings to scan.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.annotations.Rpc

@Rpc
interface PluginApiToolPathProviderService {
    /**
     * Registers paths to scan.
     */
    suspend fun registerPathsToScan(paths: List<String>)
}
