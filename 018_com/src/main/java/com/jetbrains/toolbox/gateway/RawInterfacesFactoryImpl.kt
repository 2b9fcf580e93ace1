/*
 * Assembles, for one remote dev environment and its open RPC connection, the service stubs and
 * managers that the rest of the app uses to work with tools on that host. The factory keeps
 * collaborators that are shared across environments. Each call to createRawInterfaces takes typed
 * service stubs from the connection, starts remote configuration in the background and returns an
 * anonymous RawInterfaces that exposes those stubs and builds managers around them. Work tied to
 * the connection runs in a child scope whose supervisor job hangs under the connection's job,
 * while longer-lived work uses the caller's environment scope.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.agentNetworkApi.data.NetworkDataService
import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.progress.NetworkProgressStateService
import com.jetbrains.toolbox.agentNetworkApi.projects.ProjectManipulationService
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.PluginApiToolPathProviderService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolProcessService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.fleet.FleetProtocolHandler
import com.jetbrains.toolbox.gateway.config.RemoteProxyPasswordStoreImpl
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.impl.RemoteDataManagerImpl
import com.jetbrains.toolbox.gateway.impl.RemoteEnvironmentDescriptorManager
import com.jetbrains.toolbox.gateway.impl.RemoteToolLaunchManager
import com.jetbrains.toolbox.gateway.impl.RemoteToolSettingsManager
import com.jetbrains.toolbox.gateway.impl.RemoteToolStateManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.utils.RemoteDataManager
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.rpc.withService
import name.kropp.kotlinx.gettext.I18n

/**
 * Every constructor dependency is shared by all environments the factory serves; nothing
 * per-environment is stored on the factory itself.
 */
class RawInterfacesFactoryImpl(
  private val hostConnectionMethods: HostConnectionMethods,
  private val availableToolProvider: AvailableToolProvider,
  private val fleetProtocolHandler: FleetProtocolHandler,
  private val toolCounterpartManager: ToolCounterpartManager,
  private val toolLogCollector: ToolLogCollector,
  private val i18n: StateFlow<I18n>,
  private val remoteToolboxConfigurationManager: RemoteToolboxConfigurationManager,
  private val toolToConnectionAssociationManager: ToolToConnectionAssociationManager,
  private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
  private val keychain: Keychain,
  private val coroutineScope: CoroutineScope,
) : RawInterfacesFactory {
  /**
   * Each call creates a fresh association, child scope, remote data manager and launch manager, so
   * two calls yield two independent sets, each bound to the connection it was given.
   */
  override fun createRawInterfaces(
    devEnvironment: DevEnvironment,
    toolboxConnection: ToolboxKrpcClient,
    hostTunnelConnector: HostTunnelConnector,
    environmentScope: CoroutineScope,
  ): RawInterfaces {
    // The association is created with environmentScope rather than the connection's child scope,
    // so its lifetime follows the environment, not this connection.
    val toolToConnectionAssociation = toolToConnectionAssociationManager.create(devEnvironment.id, environmentScope)

    // Supervised by the connection's job, so it ends when the connection does
    val childScope = CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(toolboxConnection.coroutineContext.job))

    // All stubs are built once here and shared by every manager that the returned object creates
    // later.
    val networkProgressStateService = toolboxConnection.withService<NetworkProgressStateService>()
    val settingsService = toolboxConnection.withService<SettingsService>()
    val toolManipulationService = toolboxConnection.withService<ToolManipulationService>()
    val toolProcessService = toolboxConnection.withService<ToolProcessService>()
    val toolSettingsService = toolboxConnection.withService<ToolSettingsService>()
    val toolLauncherService = toolboxConnection.withService<ToolLauncherService>()
    val logsCollectorService = toolboxConnection.withService<LogsCollectorService>()
    val projectManipulationService = toolboxConnection.withService<ProjectManipulationService>()
    val diskUsageService = toolboxConnection.withService<DiskUsageService>()
    // Of the objects built here, only the data manager receives childScope, so its background work
    // is cancelled together with the connection.
    val remoteDataManager = RemoteDataManagerImpl(toolboxConnection.withService<NetworkDataService>(), childScope)
    val pluginApiToolPathProviderService = toolboxConnection.withService<PluginApiToolPathProviderService>()

    // configure is launched, not awaited, so this method returns before remote configuration
    // finishes; under the SupervisorJob a failure there does not cancel sibling coroutines in
    // childScope.
    childScope.launch {
      remoteToolboxConfigurationManager.configure(toolboxConnection, devEnvironment)
    }

    // Properties are fixed when the object is created. The state, settings and descriptor getters
    // build a new manager on every call, whereas the launch manager and remote data manager are
    // single shared instances.
    return object : RawInterfaces {
      override val remoteToolService: ToolManipulationService = toolManipulationService
      override val projectManipulationService: ProjectManipulationService = projectManipulationService
      override val progressStateService: NetworkProgressStateService = networkProgressStateService
      /**
       * The label is required: an unqualified name here would resolve to this very property of the
       * anonymous object, not to the factory's field.
       */
      override val toolCounterpartManager: ToolCounterpartManager = this@RawInterfacesFactoryImpl.toolCounterpartManager
      override val toolProcessService: ToolProcessService = toolProcessService
      override val toolLauncherService: ToolLauncherService = toolLauncherService
      override val settingsService: SettingsService = settingsService
      /**
       * The store is keyed by the environment id, which keeps each environment's proxy credentials
       * separate in the keychain.
       */
      override val remoteProxyPasswordStore: RemoteProxyPasswordStoreImpl = RemoteProxyPasswordStoreImpl(keychain, devEnvironment.id)
      override val diskUsageService: DiskUsageService = diskUsageService
      override val logsCollectorService: LogsCollectorService = logsCollectorService
      override val tunnelConnector: HostTunnelConnector = hostTunnelConnector
      override val pluginApiToolPathProviderService: PluginApiToolPathProviderService = pluginApiToolPathProviderService

      /**
       * The tunnel connector is taken from the environment's current rawInterfaces flow, not from
       * hostTunnelConnector. The launch manager therefore follows whichever interfaces the
       * environment publishes and gets null when none are set.
       */
      private val remoteToolLaunchManager = RemoteToolLaunchManager(
        remoteEnvironmentId = devEnvironment.id,
        remoteEnvironmentName = devEnvironment.name,
        remoteTunnelConnector = devEnvironment.rawInterfaces.mapState { it?.tunnelConnector },
        toolLauncherService = toolLauncherService,
        availableToolProvider = availableToolProvider, 
        processManager = devEnvironment.toolProcessManager,
        fleetProtocolHandler = fleetProtocolHandler,
        hostConnectionMethods = hostConnectionMethods,
        toolToConnectionAssociation = toolToConnectionAssociation,
        connectionCoroutineScope = childScope,
        environmentCoroutineScope = environmentScope
      )

      override val rawRpcClient: ToolboxKrpcClient = toolboxConnection
      /**
       * The connection object itself serves as the scope, so work launched here ends when the
       * connection is cancelled.
       */
      override val connectionScope: CoroutineScope = toolboxConnection

      /**
       * The caller's publishCoroutineScope carries the published state, while childScope carries
       * RPC-side work that must stop with the connection.
       */
      override fun getToolStateManager(publishCoroutineScope: CoroutineScope): ToolStateManager {
        // Inside the object, toolCounterpartManager resolves to the object's own property, which
        // holds the factory's instance.
        return RemoteToolStateManager(
          remoteToolService = toolManipulationService,
          progressStateService = networkProgressStateService,
          remoteDataManager = remoteDataManager,
          toolCounterpartManager = toolCounterpartManager,
          i18n = i18n,
          connectionCoroutineScope = childScope,
          publishCoroutineScope = publishCoroutineScope
        )
      }

      override fun getToolSettingsManager(publishCoroutineScope: CoroutineScope): ToolSettingsManager {
        // This safe variant differs from getToolSettingsManagerUnsafe only in also receiving
        // publishCoroutineScope; every other argument is the same.
        return RemoteToolSettingsManager.safe(
          devEnvironmentId = devEnvironment.id,
          remoteToolSettingsService = toolSettingsService,
          remoteToolService = toolManipulationService,
          logsCollectorService = logsCollectorService,
          toolCounterpartManager = toolCounterpartManager,
          toolLogCollector = toolLogCollector,
          archiveCollector = remoteDevLogArchiveCollector,
          publishCoroutineScope = publishCoroutineScope
        )
      }

      override fun getToolLaunchManager(): ToolLaunchManager {
        // The same instance is returned on every call, so all callers share one launch state for
        // this connection.
        return remoteToolLaunchManager
      }

      /**
       * This is the instance built with childScope, so its background work ends with the
       * connection.
       */
      override fun getRemoteDataManager(): RemoteDataManager = remoteDataManager

      override fun getToolSettingsManagerUnsafe(): ToolSettingsManager {
        // No publish scope is passed here, unlike the safe variant.
        return RemoteToolSettingsManager.unsafe(
          devEnvironmentId = devEnvironment.id,
          remoteToolSettingsService = toolSettingsService,
          remoteToolService = toolManipulationService,
          logsCollectorService = logsCollectorService,
          toolCounterpartManager = toolCounterpartManager,
          toolLogCollector = toolLogCollector,
          archiveCollector = remoteDevLogArchiveCollector
        )
      }

      override fun getEnvironmentDescriptorManager(publishCoroutineScope: CoroutineScope): EnvironmentDescriptorManager {
        // Both descriptor managers read through the same settingsService stub; only this safe one
        // is handed a publish scope.
        return RemoteEnvironmentDescriptorManager.safe(settingsService, publishCoroutineScope)
      }

      override fun getEnvironmentDescriptorManagerUnsafe(): EnvironmentDescriptorManager {
        // The unsafe variant is built from settingsService alone.
        return RemoteEnvironmentDescriptorManager.unsafe(settingsService)
      }
    }
  }
}
