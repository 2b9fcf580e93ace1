package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.gateway.DevEnvironment
import kotlinx.rpc.RpcClient

/**
 * Configures the Toolbox running on a connected environment through its RPC services. [configure] may suspend for as long
 * as the streams it collects stay open.
 */
interface RemoteToolboxConfigurationProvider {
  suspend fun configure(rpc: RpcClient, devEnvironment: DevEnvironment)
}
