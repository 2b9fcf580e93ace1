package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.gateway.DevEnvironment
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.rpc.RpcClient

/**
 * Runs every registered provider side by side on a new remote Toolbox connection; returns once all of them have ended. A
 * provider that fails does not stop the others.
 */
class RemoteToolboxConfigurationManager(
  private val remoteToolboxConfigurationProviders: List<RemoteToolboxConfigurationProvider>,
) {
  suspend fun configure(rpc: RpcClient, devEnvironment: DevEnvironment) = supervisorScope {
    remoteToolboxConfigurationProviders.forEach { provider -> launch { provider.configure(rpc, devEnvironment) } }
  }
}
