/*
 * Builds gateway objects for Koin by pulling each constructor argument out of the given scope and
 * passing it straight to the constructor. The functions form a dependency chain through the scope.
 * JavaPluginApiWrapperFactory needs RawInterfacesFactory, which needs HostConnectionMethods, which
 * in turn needs ClientConnectionTracker and EnvironmentVisibilityManager. Resolving an outer
 * object therefore makes Koin run the inner definitions first, so a cycle among them would fail at
 * resolution. Several factories ask for ClientConnectionTracker, StatisticsManager and
 * CoroutineScope, and whether they receive one shared instance depends on how those types are
 * bound.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.fleet.FleetProtocolHandler
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.project.RemoteProjectListUpdateListener
import com.jetbrains.toolbox.openssh.SshConnectionService
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.gateway.station.LogCollectionStationService
import com.jetbrains.toolbox.gateway.wrapper.JavaPluginApiWrapperFactory
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.jbclient.JBClientManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

import kotlinx.coroutines.CoroutineScope

import name.kropp.kotlinx.gettext.I18n
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

// Singleton factories of the gateway module; each resolves its dependencies from the Koin scope.
private fun createJavaPluginApiWrapperFactory(koinScope: Scope, holder: ParametersHolder): JavaPluginApiWrapperFactory {
    // The lookups run top to bottom before the constructor call, so a missing binding makes Koin
    // throw here and no wrapper factory is built.
    val factory = koinScope.get<RemoteToolboxClientFactory>()
    val provider = koinScope.get<PluginsSettingsProvider>()
    val rawFactory = koinScope.get<RawInterfacesFactory>()
    val secretStoreProvider = koinScope.get<PluginSecretStoreProvider>()
    val dataDirectoryProvider = koinScope.get<PluginDataDirectoryProvider>()
    val windowManager = koinScope.get<WindowManager>()
    val logArchiveCollector = koinScope.get<RemoteDevLogArchiveCollector>()
    val projectListListener = koinScope.get<RemoteProjectListUpdateListener>()
    val sshPasswordStore = koinScope.get<SshPasswordStore>()
    val sshConnectionService = koinScope.get<SshConnectionService>()
    // getAll returns every DevEnvironmentActionProvider bound in the scope as a list, which is
    // empty rather than failing when none are registered.
    val devEnvironmentActionProviders = koinScope.getAll<DevEnvironmentActionProvider>()
    val scope = koinScope.get<CoroutineScope>()
    val statisticsManager = koinScope.get<StatisticsManager>()
    val connectionHandleManager = koinScope.get<JBClientConnectionHandleManager>()
    val toolToConnectionAssociationManager = koinScope.get<ToolToConnectionAssociationManager>()
    val connectionTracker = koinScope.get<ClientConnectionTracker>()
    // Arguments are positional, so their order must match the constructor's parameters.
    // DialogService is resolved inline as the last one.
    return JavaPluginApiWrapperFactory(
        factory,
        provider,
        rawFactory,
        secretStoreProvider,
        dataDirectoryProvider,
        windowManager,
        logArchiveCollector,
        projectListListener,
        sshPasswordStore,
        sshConnectionService,
        devEnvironmentActionProviders,
        scope,
        statisticsManager,
        connectionHandleManager,
        toolToConnectionAssociationManager,
        connectionTracker,
        koinScope.get<DialogService>()
    )
}

/**
 * Gives the log collection service the same archive collector type that the plugin wrapper and raw
 * interfaces receive, plus the connection tracker.
 */
private fun createLogCollectionStationService(koinScope: Scope, holder: ParametersHolder): LogCollectionStationService {
    val collector = koinScope.get<RemoteDevLogArchiveCollector>()
    return LogCollectionStationService(collector, koinScope.get<ClientConnectionTracker>())
}

/**
 * The four managers are told apart only by their types. The local names say nothing about their
 * roles, and the positional order is what matters.
 */
private fun createGatewayProtocolHandler(koinScope: Scope, holder: ParametersHolder): GatewayProtocolHandler {
    val manager = koinScope.get<DevEnvironmentManager>()
    val manager1 = koinScope.get<PluginManager>()
    val manager2 = koinScope.get<SnackbarManager>()
    val manager3 = koinScope.get<WindowManager>()
    return GatewayProtocolHandler(manager, manager1, manager2, manager3, koinScope.get<I18n>())
}

/**
 * Combines station discovery, station service clients and the restart inhibitor. Every other
 * consumer of ClientConnectionTracker here gets it through this definition if it is the one bound.
 */
private fun createClientConnectionTracker(koinScope: Scope, holder: ParametersHolder): ClientConnectionTracker {
    val service = koinScope.get<DiscoveryService>()
    val provider = koinScope.get<StationServicesClientProvider>()
    return ClientConnectionTracker(service, provider, koinScope.get<AppRestartInhibitor>())
}

/**
 * Needs ClientConnectionTracker and EnvironmentVisibilityManager from the scope, so building this
 * object also resolves both of those definitions.
 */
private fun createHostConnectionMethods(koinScope: Scope, holder: ParametersHolder): HostConnectionMethods {
    val server = koinScope.get<BuiltInServer>()
    val manager = koinScope.get<JBClientConnectionHandleManager>()
    val manager1 = koinScope.get<JBClientManager>()
    val manager2 = koinScope.get<EnvironmentVisibilityManager>()
    val manager3 = koinScope.get<StatisticsManager>()
    val tracker = koinScope.get<ClientConnectionTracker>()
    val provider = koinScope.get<StationServicesClientProvider>()
    val service = koinScope.get<DiscoveryService>()
    val manager4 = koinScope.get<SettingsManager>()
    return HostConnectionMethods(
        server,
        manager,
        manager1,
        manager2,
        manager3,
        tracker,
        provider,
        service,
        manager4,
        koinScope.get<CoroutineScope>()
    )
}

private fun createRawInterfacesFactory(koinScope: Scope, holder: ParametersHolder): RawInterfacesFactory {
    val methods = koinScope.get<HostConnectionMethods>()
    val provider = koinScope.get<AvailableToolProvider>()
    val handler = koinScope.get<FleetProtocolHandler>()
    val manager = koinScope.get<ToolCounterpartManager>()
    // The named qualifier picks the ToolLogCollector bound as "remoteLogCollector", not an
    // unqualified binding of the same type.
    val collector = koinScope.get<ToolLogCollector>(named("remoteLogCollector"))
    // Only the state property of I18nManager is passed on, read once at the moment this factory
    // runs.
    val state = koinScope.get<I18nManager>().state
    val manager1 = koinScope.get<RemoteToolboxConfigurationManager>()
    val manager2 = koinScope.get<ToolToConnectionAssociationManager>()
    val collector1 = koinScope.get<RemoteDevLogArchiveCollector>()
    val keychain = koinScope.get<Keychain>()
    // The concrete RawInterfacesFactoryImpl is returned under the RawInterfacesFactory type, which
    // is what createJavaPluginApiWrapperFactory asks the scope for.
    return RawInterfacesFactoryImpl(
        methods,
        provider,
        handler,
        manager,
        collector,
        state,
        manager1,
        manager2,
        collector1,
        keychain,
        koinScope.get<CoroutineScope>()
    )
}

/**
 * Takes no dependencies, so resolving it never triggers other definitions.
 */
private fun createGatewayDialogHandlerImpl(koinScope: Scope, holder: ParametersHolder): GatewayDialogHandlerImpl =
    GatewayDialogHandlerImpl()

/**
 * Wraps DevEnvironmentManager and is returned as the EnvironmentVisibilityManager interface that
 * createHostConnectionMethods resolves.
 */
private fun createEnvironmentVisibilityManager(koinScope: Scope, holder: ParametersHolder): EnvironmentVisibilityManager =
    EnvironmentVisibilityManagerImpl(
        koinScope.get<DevEnvironmentManager>()
    )
