/*
 * Builds the per-connection RawInterfaces for a remote dev environment. It ties tools to the
 * connection, makes a coroutine scope bound to the RPC connection, and gets one RPC proxy per
 * agent API from that connection. It then starts remote configuration in the background and hands
 * everything to RawInterfacesImpl. The factory passes itself along, so each RawInterfacesImpl
 * reads the long-lived shared managers through the factory's internal properties.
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
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.impl.RemoteDataManagerImpl
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

import kotlinx.coroutines.CoroutineScope
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.withService

/**
 * The internal constructor fields are read by RawInterfacesImpl through the factory, while the
 * private ones are used only inside createRawInterfaces.
 */
class RawInterfacesFactoryImpl(
    internal val hostConnectionMethods: HostConnectionMethods,
    internal val availableToolProvider: AvailableToolProvider,
    internal val toolCounterpartManager: ToolCounterpartManager,
    internal val toolLogCollector: ToolLogCollector,
    internal val i18n: StateFlow<I18n>,
    private val remoteToolboxConfigurationManager: RemoteToolboxConfigurationManager,
    private val toolToConnectionAssociationManager: ToolToConnectionAssociationManager,
    internal val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
    internal val keychain: Keychain,
    private val coroutineScope: CoroutineScope,
    internal val settingsManager: SettingsManager,
    internal val snackbarManager: SnackbarManager,
    internal val availableSubscriptionsProvider: AvailableSubscriptionsProvider,
) : RawInterfacesFactory {

    /**
     * Each call makes fresh service proxies, a new connection scope and a new association, so two
     * results share only the factory's managers.
     */
    override fun createRawInterfaces(
        devEnvironment: DevEnvironment,
        toolboxConnection: ToolboxKrpcClient,
        hostTunnelConnector: HostTunnelConnector,
        environmentScope: CoroutineScope
    ): RawInterfaces {
        // The association is bound to environmentScope, not to the connection-derived scope built
        // below.
        val toolToConnectionAssociation = toolToConnectionAssociationManager.create(devEnvironment.id, environmentScope)

        // Supervised by the connection's job, so the scope ends together with the connection
        val connectionScope = CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(
            toolboxConnection.coroutineContext.job
        ))

        // The scope above keeps the factory scope's other context elements but swaps in a
        // SupervisorJob, so a failing child such as the configuration job does not cancel its
        // siblings. Every withService call below yields a typed proxy over this same client.
        val progressStateService = toolboxConnection.withService<NetworkProgressStateService>()
        val settingsService = toolboxConnection.withService<SettingsService>()
        val toolManipulationService = toolboxConnection.withService<ToolManipulationService>()
        val toolProcessService = toolboxConnection.withService<ToolProcessService>()
        val toolSettingsService = toolboxConnection.withService<ToolSettingsService>()
        val toolLauncherService = toolboxConnection.withService<ToolLauncherService>()
        val logsCollectorService = toolboxConnection.withService<LogsCollectorService>()
        val projectManipulationService = toolboxConnection.withService<ProjectManipulationService>()
        val diskUsageService = toolboxConnection.withService<DiskUsageService>()
        // Unlike the other services, NetworkDataService is wrapped at once in
        // RemoteDataManagerImpl, which runs in the connection scope.
        val remoteDataManager = RemoteDataManagerImpl(toolboxConnection.withService<NetworkDataService>(), connectionScope)
        val pluginApiToolPathProviderService = toolboxConnection.withService<PluginApiToolPathProviderService>()

        // Configuration is launched, not awaited, so the result is returned before the remote side
        // may be configured, and the job is cancelled along with the connection scope.
        connectionScope.launch {
            remoteToolboxConfigurationManager.configure(toolboxConnection, devEnvironment)
        }

        // Arguments are positional and must follow RawInterfacesImpl's parameter order;
        // toolManipulationService becomes remoteToolService there.
        return RawInterfacesImpl(
            toolManipulationService,
            projectManipulationService,
            progressStateService,
            this,
            toolProcessService,
            toolLauncherService,
            settingsService,
            devEnvironment,
            diskUsageService,
            logsCollectorService,
            hostTunnelConnector,
            pluginApiToolPathProviderService,
            connectionScope,
            toolToConnectionAssociation,
            environmentScope,
            toolboxConnection,
            remoteDataManager,
            toolSettingsService
        )
    }
}
