/*
 * Builds, for one remote development environment, the RPC service stubs and remote managers that
 * the rest of the app uses to reach a remote Toolbox over a kRPC client. createRawInterfaces gets
 * each service stub from the connection with withService and wraps some of them in remote
 * managers. It also starts remote configuration in the background and returns an anonymous
 * RawInterfaces that exposes all of these. Connection-bound coroutine work runs in a scope whose
 * supervisor job is a child of the RPC client's job, so it is cancelled with that job, while
 * publishing work runs in scopes supplied by callers. The constructor collaborators are shared by
 * every environment this factory serves.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.agentNetworkApi.data.NetworkDataService
import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.progress.NetworkProgressStateService
import com.jetbrains.toolbox.agentNetworkApi.projects.ProjectManipulationService
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.IntellijToolBuildQueryService
import com.jetbrains.toolbox.agentNetworkApi.tools.PluginApiToolPathProviderService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolProcessService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.fleet.FleetProtocolHandler
import com.jetbrains.toolbox.gateway.config.RemoteProxyPasswordStoreImpl
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.impl.RemoteDataManagerImpl
import com.jetbrains.toolbox.gateway.impl.RemoteEnvironmentDescriptorManager
import com.jetbrains.toolbox.gateway.impl.RemoteIntellijToolBuildQuery
import com.jetbrains.toolbox.gateway.impl.RemoteToolLaunchManager
import com.jetbrains.toolbox.gateway.impl.RemoteToolSettingsManager
import com.jetbrains.toolbox.gateway.impl.RemoteToolStateManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.utils.RemoteDataManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.IntellijToolBuildQuery
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.rpc.withService

/**
 * Holds collaborators injected once; each call to createRawInterfaces combines them with one
 * environment's connection, tunnel connector and environment scope.
 */
class RawInterfacesFactoryImpl(
  private val hostConnectionMethods: HostConnectionMethods,
  private val availableToolsFacade: AvailableToolsFacade,
  private val fleetProtocolHandler: FleetProtocolHandler,
  private val toolCounterpartManager: ToolCounterpartManager,
  private val toolLogCollector: ToolLogCollector,
  private val i18n: StateFlow<I18n>,
  private val remoteToolboxConfigurationManager: RemoteToolboxConfigurationManager,
  private val toolToConnectionAssociationManager: ToolToConnectionAssociationManager,
  private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
  private val keychain: Keychain,
  private val coroutineScope: CoroutineScope,
  private val imageCache: ImageCache,
  private val settingsManager: SettingsManager,
  private val snackbarManager: SnackbarManager,
  ) : RawInterfacesFactory {
  /**
   * environmentScope goes only to the association manager and the launch manager, while remote
   * data and tool-state tracking run in the connection scope built below.
   */
  override fun createRawInterfaces(
    devEnvironment: DevEnvironment,
    toolboxConnection: ToolboxKrpcClient,
    hostTunnelConnector: HostTunnelConnector,
    environmentScope: CoroutineScope,
  ): RawInterfaces {
    // The association is created for this environment id inside environmentScope and is handed
    // only to the launch manager below.
    val toolToConnection = toolToConnectionAssociationManager.create(devEnvironment.id, environmentScope)
    // coroutine scope for all connection-related tasks, its supervisor job is a child of the RPC client's job
    val connectionCoroutineScope =
      CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(toolboxConnection.coroutineContext.job))

    // Each stub is obtained once here over the same connection and shared by the returned object
    // and by every manager built from it.
    val progressStateService = toolboxConnection.withService<NetworkProgressStateService>()
    val settingsService = toolboxConnection.withService<SettingsService>()
    val toolManipulationService = toolboxConnection.withService<ToolManipulationService>()
    val toolProcessService = toolboxConnection.withService<ToolProcessService>()
    val toolSettingsService = toolboxConnection.withService<ToolSettingsService>()
    val toolLauncherService = toolboxConnection.withService<ToolLauncherService>()
    val logsCollectorService = toolboxConnection.withService<LogsCollectorService>()
    val projectManipulationService = toolboxConnection.withService<ProjectManipulationService>()
    val diskUsageService = toolboxConnection.withService<DiskUsageService>()

    // Running in connectionCoroutineScope ties the remote data manager's background work to the
    // RPC client's lifetime.
    val remoteDataManager = RemoteDataManagerImpl(
      remoteService = toolboxConnection.withService<NetworkDataService>(),
      coroutineScope = connectionCoroutineScope,
      imageCache = imageCache
    )
    val pluginApiToolPathProviderService = toolboxConnection.withService<PluginApiToolPathProviderService>()
    // Configuration runs asynchronously, so createRawInterfaces returns before it finishes.
    // Because the scope's job is a SupervisorJob, a failure here does not cancel sibling
    // connection tasks.
    connectionCoroutineScope.launch {
      remoteToolboxConfigurationManager.configure(toolboxConnection, devEnvironment)
    }
    // Most members are fixed references captured at creation, while the get* methods build a new
    // manager on every call.
    return object : RawInterfaces {

      override val remoteToolService: ToolManipulationService = toolManipulationService
      override val projectManipulationService: ProjectManipulationService = projectManipulationService
      override val progressStateService: NetworkProgressStateService = progressStateService
      /**
       * The qualifier is needed because an unqualified name here resolves to the property being
       * declared rather than to the factory's field.
       */
      override val toolCounterpartManager: ToolCounterpartManager = this@RawInterfacesFactoryImpl.toolCounterpartManager
      override val toolProcessService: ToolProcessService = toolProcessService

      override val toolLauncherService: ToolLauncherService = toolLauncherService

      override val settingsService: SettingsService = settingsService

      /**
       * The store is given the environment id along with the shared keychain, so each environment
       * has its own password store instance.
       */
      override val remoteProxyPasswordStore = RemoteProxyPasswordStoreImpl(keychain, devEnvironment.id)

      override val diskUsageService: DiskUsageService = diskUsageService
      override val remoteDataManager: RemoteDataManager = remoteDataManager

      /**
       * Each call creates a new descriptor manager through safe, publishing into the caller's
       * scope.
       */
      override fun getEnvironmentDescriptorManager(publishCoroutineScope: CoroutineScope): EnvironmentDescriptorManager {
        return RemoteEnvironmentDescriptorManager.safe(settingsService, publishCoroutineScope)
      }

      /**
       * Each call creates a separate instance. Remote state is followed in
       * connectionCoroutineScope, while results are published in the caller's scope.
       * toolLaunchManager below builds its own instance with the connection scope used for both.
       */
      override fun getToolStateManager(publishCoroutineScope: CoroutineScope): RemoteToolStateManager {
        return RemoteToolStateManager(
          toolManipulationService = toolManipulationService,
          progressStateService = progressStateService,
          remoteDataManager = remoteDataManager,
          toolCounterpartManager = toolCounterpartManager,
          i18n = i18n,
          remoteNodeCoroutineScope = connectionCoroutineScope,
          publishingScope = publishCoroutineScope
        )
      }

      /**
       * Passes the deprecated logs service together with the local tool log collector and the
       * remote-dev archive collector, so the settings manager can gather logs through any of them.
       */
      override fun getToolSettingsManager(publishCoroutineScope: CoroutineScope): ToolSettingsManager {
        return RemoteToolSettingsManager.safe(
          remoteNodeId = devEnvironment.id,
          toolSettings = toolSettingsService,
          toolManipulationService = toolManipulationService,
          deprecatedLogsCollectorService = logsCollectorService,
          toolCounterpartManager = toolCounterpartManager,
          toolLogCollector = this@RawInterfacesFactoryImpl.toolLogCollector,
          remoteDevLogArchiveCollector = remoteDevLogArchiveCollector,
          publishingScope = publishCoroutineScope
        )
      }

      override val logsCollectorService: LogsCollectorService = logsCollectorService
      override val tunnelConnector: HostTunnelConnector = hostTunnelConnector
      /**
       * This is a custom getter, so every read creates a new service stub and a new query wrapper.
       */
      override val remoteIdeaToolBuildQuery: IntellijToolBuildQuery
        get() = RemoteIntellijToolBuildQuery(toolboxConnection.withService<IntellijToolBuildQueryService>())
      override val rawRpcClient: ToolboxKrpcClient = toolboxConnection
      /**
       * The RPC client is itself the CoroutineScope exposed here, so work launched in
       * connectionScope ends together with the client.
       */
      override val connectionScope: CoroutineScope = toolboxConnection
      override val pluginApiToolPathProviderService: PluginApiToolPathProviderService =
        pluginApiToolPathProviderService

      /**
       * The launch manager does not use the hostTunnelConnector parameter directly. It follows the
       * tunnel connector of whatever raw interfaces the environment currently publishes. stateIn
       * with Eagerly starts collecting at once in connectionCoroutineScope and takes its initial
       * value from the current rawInterfaces. For example, if the environment has no raw
       * interfaces yet, the initial value is null. It switches to this object's connector once
       * that is published.
       */
      override val toolLaunchManager: ToolLaunchManager = RemoteToolLaunchManager(
        environmentId = devEnvironment.id,
        environmentName = devEnvironment.name,
        hostTunnelConnector = devEnvironment.rawInterfaces
          .map { it?.tunnelConnector }
          .stateIn(connectionCoroutineScope, SharingStarted.Eagerly, devEnvironment.rawInterfaces.value?.tunnelConnector),
        toolLauncherService = toolLauncherService,
        toolStateManager = getToolStateManager(connectionCoroutineScope),
        availableToolsFacade = availableToolsFacade,
        toolProcessManager = devEnvironment.getToolProcessManager(),
        fleetProtocolHandler = fleetProtocolHandler,
        hostConnectionMethods = hostConnectionMethods,
        toolToConnectionAssociation = toolToConnection,
        settingsManager = settingsManager,
        snackbarManager = snackbarManager,
        connectionCoroutineScope = connectionCoroutineScope,
        environmentScope = environmentScope
      )
    }
  }
}
