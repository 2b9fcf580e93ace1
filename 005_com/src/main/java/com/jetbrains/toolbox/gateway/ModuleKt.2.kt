package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.impl.GlobalLaunchServiceImpl
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.project.RemoteProjectListUpdateListener
import com.jetbrains.toolbox.openssh.SshConnectionService
import com.jetbrains.toolbox.gateway.ssh.SshDiagnosticInfoCollectorFactory
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.gateway.station.LogCollectionStationService
import com.jetbrains.toolbox.gateway.wrapper.JavaPluginApiWrapperFactory
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.jbclient.JBClientManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Koin definitions for the gateway's services: each private function creates
// one service from the scope it is given.

private fun Scope.createCustomLaunchService(it: ParametersHolder): CustomLaunchService {
    // Built with no dependencies and ignores the parameters, so it can be resolved before any
    // other gateway service exists.
    return GlobalLaunchServiceImpl()
}

/**
 * Each get call fails at resolution time if no definition for that type is reachable from this
 * scope, so this factory needs all eighteen dependencies registered.
 */
private fun Scope.createJavaPluginApiWrapperFactory(it: ParametersHolder): JavaPluginApiWrapperFactory {
    val remoteToolboxClientFactory = get<RemoteToolboxClientFactory>()
    val pluginsSettingsProvider = get<PluginsSettingsProvider>()
    val rawInterfacesFactory = get<RawInterfacesFactory>()
    val pluginSecretStoreProvider = get<PluginSecretStoreProvider>()
    val pluginDataDirectoryProvider = get<PluginDataDirectoryProvider>()
    val windowManager = get<WindowManager>()
    val remoteDevLogArchiveCollector = get<RemoteDevLogArchiveCollector>()
    // getAll gathers every definition bound to this type in the scope; it yields an empty list
    // rather than failing when none is registered, so the wrapper must cope with zero listeners.
    val remoteProjectListUpdateListeners = getAll<RemoteProjectListUpdateListener>()
    val sshPasswordStore = get<SshPasswordStore>()
    val sshConnectionService = get<SshConnectionService>()
    // Like the listeners above, any number of action providers, including none, may be passed on.
    val envActionProviders = getAll<DevEnvironmentActionProvider>()
    val coroutineScope = get<CoroutineScope>()
    val statisticsManager = get<StatisticsManager>()
    val clientConnectionHandleManager = get<JBClientConnectionHandleManager>()
    val toolAssociationManager = get<ToolToConnectionAssociationManager>()
    val clientConnectionTracker = get<ClientConnectionTracker>()
    val dialogService = get<DialogService>()
    val diagnosticInfoCollectorFactory = get<SshDiagnosticInfoCollectorFactory>()
    // The arguments are positional, so their order must follow the constructor's parameter list.
    return JavaPluginApiWrapperFactory(
        remoteToolboxClientFactory,
        pluginsSettingsProvider,
        rawInterfacesFactory,
        pluginSecretStoreProvider,
        pluginDataDirectoryProvider,
        windowManager,
        remoteDevLogArchiveCollector,
        remoteProjectListUpdateListeners,
        sshPasswordStore,
        sshConnectionService,
        envActionProviders,
        coroutineScope,
        statisticsManager,
        clientConnectionHandleManager,
        toolAssociationManager,
        clientConnectionTracker,
        dialogService,
        diagnosticInfoCollectorFactory
    )
}

private fun Scope.createLogCollectionStationService(it: ParametersHolder): LogCollectionStationService {
    val remoteDevLogArchiveCollector = get<RemoteDevLogArchiveCollector>()
    return LogCollectionStationService(remoteDevLogArchiveCollector, get<ClientConnectionTracker>())
}

private fun Scope.createGatewayProtocolHandler(it: ParametersHolder): GatewayProtocolHandler {
    val devEnvironmentManager = get<DevEnvironmentManager>()
    val pluginManager = get<PluginManager>()
    val snackbarManager = get<SnackbarManager>()
    val windowManager = get<WindowManager>()
    val i18n = get<I18n>()
    val uiGlobalState = get<UIGlobalState>()
    return GatewayProtocolHandler(
        devEnvironmentManager,
        pluginManager,
        snackbarManager,
        windowManager,
        i18n,
        uiGlobalState
    )
}

/**
 * The tracker itself depends only on discovery, station clients and the restart inhibitor, none of
 * which is built here. This keeps it free of cycles with the services below that ask for it.
 */
private fun Scope.createClientConnectionTracker(it: ParametersHolder): ClientConnectionTracker {
    val discoveryService = get<DiscoveryService>()
    val stationServicesClientProvider = get<StationServicesClientProvider>()
    return ClientConnectionTracker(discoveryService, stationServicesClientProvider, get<AppRestartInhibitor>())
}

/**
 * Needs the same CoroutineScope definition the plugin wrapper factory uses; it is resolved last,
 * inline in the constructor call.
 */
private fun Scope.createHostConnectionMethods(it: ParametersHolder): HostConnectionMethods {
    val builtInServer = get<BuiltInServer>()
    val jbClientConnectionHandleManager = get<JBClientConnectionHandleManager>()
    val jbClientManager = get<JBClientManager>()
    val environmentVisibilityManager = get<EnvironmentVisibilityManager>()
    val statisticsManager = get<StatisticsManager>()
    val clientConnectionTracker = get<ClientConnectionTracker>()
    val stationServicesClientProvider = get<StationServicesClientProvider>()
    val discoveryService = get<DiscoveryService>()
    val settingsManager = get<SettingsManager>()
    return HostConnectionMethods(
        builtInServer,
        jbClientConnectionHandleManager,
        jbClientManager,
        environmentVisibilityManager,
        statisticsManager,
        clientConnectionTracker,
        stationServicesClientProvider,
        discoveryService,
        settingsManager,
        get<CoroutineScope>()
    )
}

/**
 * The ParametersHolder is unused here, as in every factory in this file; dependencies come only
 * from the scope.
 */
private fun Scope.createConnectionStateListener(it: ParametersHolder): ConnectionStateListener {
    val manager = get<DevEnvironmentManager>()
    return ConnectionStateListener(manager)
}
