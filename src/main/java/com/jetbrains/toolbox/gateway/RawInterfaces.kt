/*
 * Bundles the agent network services reached over one connection with the managers derived from
 * them. RawInterfacesFactory builds one of these for each new connection from the environment, an
 * RPC client, a tunnel connector and the environment's scope. Fields give direct access to each
 * service, while the get functions build managers whose published state lives in a scope chosen by
 * the caller.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.progress.NetworkProgressStateService
import com.jetbrains.toolbox.agentNetworkApi.projects.ProjectManipulationService
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.PluginApiToolPathProviderService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolProcessService
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.gateway.config.RemoteProxyPasswordStore
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import kotlinx.coroutines.CoroutineScope

/**
 * The services of one connection to a remote environment's agent, and the managers built on them.
 * The connection's work runs in [connectionScope]; the get* functions publish into the caller's scope.
 */
interface RawInterfaces {
  /**
   * The services from here through pluginApiToolPathProviderService are the agent network API's
   * interfaces. Each one is called over this single connection to the environment's agent.
   */
  val remoteToolService: ToolManipulationService
  val projectManipulationService: ProjectManipulationService
  val progressStateService: NetworkProgressStateService
  val toolProcessService: ToolProcessService
  val toolLauncherService: ToolLauncherService
  val settingsService: SettingsService
  val diskUsageService: DiskUsageService
  val logsCollectorService: LogsCollectorService
  val tunnelConnector: HostTunnelConnector
  val pluginApiToolPathProviderService: PluginApiToolPathProviderService
  val toolCounterpartManager: ToolCounterpartManager
  val connectionScope: CoroutineScope
  val rawRpcClient: ToolboxKrpcClient
  val toolLaunchManager: ToolLaunchManager
  /**
   * RemoteProxyPasswordStoreImpl writes the password to the keychain under a key made of the
   * environment's provider id and environment id. Publishing again for the same environment
   * therefore replaces its one entry.
   */
  val remoteProxyPasswordStore: RemoteProxyPasswordStore

  fun getEnvironmentDescriptorManager(publishCoroutineScope: CoroutineScope): EnvironmentDescriptorManager
  fun getToolSettingsManager(publishCoroutineScope: CoroutineScope): ToolSettingsManager
  fun getToolStateManager(publishCoroutineScope: CoroutineScope): ToolStateManager
}
