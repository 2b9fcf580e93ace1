/*
 * Holds one connection's RPC service proxies and builds remote managers on top of them. Services
 * arrive through the constructor, and shared managers are read from the factory. The tool launch
 * manager is created eagerly with its own tool state manager and a live view of the environment's
 * current tunnel connector. Other managers are built on request through the get methods, each
 * publishing in the scope its caller passes; only the tool state manager also runs in the
 * connection scope.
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
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.gateway.config.RemoteProxyPasswordStoreImpl
import com.jetbrains.toolbox.gateway.impl.RemoteDataManagerImpl
import com.jetbrains.toolbox.gateway.impl.RemoteEnvironmentDescriptorManager
import com.jetbrains.toolbox.gateway.impl.RemoteToolLaunchManager
import com.jetbrains.toolbox.gateway.impl.RemoteToolSettingsManager
import com.jetbrains.toolbox.gateway.impl.RemoteToolStateManager
import com.jetbrains.toolbox.gateway.utils.RemoteDataManager
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolSettingsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.rpc.withService

class RawInterfacesImpl(
    override val remoteToolService: ToolManipulationService,
    override val projectManipulationService: ProjectManipulationService,
    override val progressStateService: NetworkProgressStateService,
    private val factory: RawInterfacesFactoryImpl,
    override val toolProcessService: ToolProcessService,
    override val toolLauncherService: ToolLauncherService,
    override val settingsService: SettingsService,
    private val devEnvironment: DevEnvironment,
    override val diskUsageService: DiskUsageService,
    override val logsCollectorService: LogsCollectorService,
    override val tunnelConnector: HostTunnelConnector,
    override val pluginApiToolPathProviderService: PluginApiToolPathProviderService,
    private val connectionScopeArg: CoroutineScope,
    toolToConnectionAssociation: ToolToConnectionAssociationManager.ToolToConnectionAssociation,
    environmentScope: CoroutineScope,
    toolboxConnection: ToolboxKrpcClient,
    private val remoteDataManagerImpl: RemoteDataManagerImpl,
    private val toolSettingsService: ToolSettingsService,
) : RawInterfaces {
    /**
     * Read from the factory on every access, so all RawInterfaces made by one factory see the same
     * manager.
     */
    override val toolCounterpartManager: ToolCounterpartManager
        get() = factory.toolCounterpartManager

    /**
     * Each RawInterfacesImpl makes its own store object from the factory keychain and this
     * environment's id.
     */
    override val remoteProxyPasswordStore: RemoteProxyPasswordStoreImpl =
        RemoteProxyPasswordStoreImpl(factory.keychain, devEnvironment.id)

    /**
     * The exposed scope is the RPC client itself, while the managers here run in
     * connectionScopeArg, the supervisor child scope built by the factory.
     */
    override val connectionScope: CoroutineScope = toolboxConnection
    override val rawRpcClient: ToolboxKrpcClient = toolboxConnection
    /**
     * Starts with the connector of whatever RawInterfaces the environment holds now and follows
     * later replacements, becoming null when there is none; Eagerly begins collecting at once and
     * stops only when connectionScopeArg is cancelled.
     */
    private val tunnelConnectorState: StateFlow<HostTunnelConnector?> =
        TunnelConnectorFlow(devEnvironment.rawInterfaces).stateIn(
            connectionScopeArg,
            SharingStarted.Eagerly,
            devEnvironment.rawInterfaces.value?.tunnelConnector)

    /**
     * Built during construction, so getToolStateManager runs before this object is complete; it
     * reads only constructor parameters and getters, and any property it comes to use must be
     * declared above this one.
     */
    private val remoteToolLaunchManager = RemoteToolLaunchManager(
        devEnvironment.id,
        devEnvironment.name,
        tunnelConnectorState,
        toolLauncherService,
        getToolStateManager(connectionScopeArg),
        factory.availableToolProvider.facade,
        devEnvironment.toolProcessManager,
        factory.hostConnectionMethods,
        toolToConnectionAssociation,
        factory.settingsManager,
        factory.snackbarManager,
        connectionScopeArg,
        environmentScope)

    override val toolLaunchManager: ToolLaunchManager
        get() = remoteToolLaunchManager

    val remoteDataManager: RemoteDataManager
        get() = remoteDataManagerImpl

    /**
     * The descriptor manager reads through settingsService and publishes in the scope the caller
     * passes.
     */
    override fun getEnvironmentDescriptorManager(publishCoroutineScope: CoroutineScope): EnvironmentDescriptorManager {
        return RemoteEnvironmentDescriptorManager.Companion.safe(settingsService, publishCoroutineScope)
    }

    /**
     * Returns a new RemoteToolStateManager on each call, so the launch manager's instance,
     * publishing in connectionScopeArg, is separate from any a caller requests.
     */
    override fun getToolStateManager(publishCoroutineScope: CoroutineScope): RemoteToolStateManager {
        return RemoteToolStateManager(
            remoteToolService,
            progressStateService,
            remoteDataManager,
            toolCounterpartManager,
            factory.i18n,
            connectionScopeArg,
            publishCoroutineScope,
            factory.availableSubscriptionsProvider,
        )
    }

    /**
     * Combines the tool settings, tool manipulation and logs services with the factory's two log
     * collectors; publishCoroutineScope is the only scope it gets.
     */
    override fun getToolSettingsManager(publishCoroutineScope: CoroutineScope): ToolSettingsManager {
        return RemoteToolSettingsManager.Companion.safe(
            devEnvironment.id,
            toolSettingsService,
            remoteToolService,
            logsCollectorService,
            toolCounterpartManager,
            factory.toolLogCollector,
            factory.remoteDevLogArchiveCollector,
            publishCoroutineScope
        )
    }
}
