/*
 * Registers the gateway's object graph with Koin. The module declares each bean, and most
 * definition lambdas pass their Scope and ParametersHolder to a private builder below. That
 * builder resolves the bean's dependencies with get, getOrNull or getAll and then calls the
 * constructor. No definition uses createdAtStart, so singles are built on first resolution and
 * then shared, while the two remote-qualified factories build a new object per request from a
 * DevEnvironmentId parameter. Many beans are reachable under several keys through bind, binds or
 * qualifier aliases, so multi-type lookups such as getAll of configuration providers, list
 * listeners or station request handlers collect them together.
 */
package com.jetbrains.toolbox.gateway

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.gateway.config.EnterpriseAccountConfigurationProvider
import com.jetbrains.toolbox.gateway.config.JBAccountConfigurationProvider
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationProvider
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.gateway.impl.ClientConnectionHandler
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.impl.RemoteEventHandler
import com.jetbrains.toolbox.gateway.impl.RemoteProxyPasswordConfigurationProvider
import com.jetbrains.toolbox.gateway.impl.RemoteToolStateAggregator
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.platform.plugins.marketplace.MarketplacePluginFetcher
import com.jetbrains.toolbox.gateway.pluginManagement.PluginManagerImpl
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectSource
import com.jetbrains.toolbox.gateway.project.CustomToolLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.RemoteProjectCache
import com.jetbrains.toolbox.gateway.project.RemoteProjectDetector
import com.jetbrains.toolbox.gateway.project.RemoteProjectLauncher
import com.jetbrains.toolbox.gateway.project.RemoteProjectListUpdateListener
import com.jetbrains.toolbox.gateway.project.RemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregatorImpl
import com.jetbrains.toolbox.gateway.project.RemoteToolLaunchMethodUpdater
import com.jetbrains.toolbox.openssh.SshAuthenticationManager
import com.jetbrains.toolbox.openssh.SshConnectionService
import com.jetbrains.toolbox.gateway.ssh.SshDiagnosticInfoCollectorFactory
import com.jetbrains.toolbox.gateway.ssh.SshExecutableLocation
import com.jetbrains.app.daemon.openssh.impl.SshOutputDumpImpl
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigImporter
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigManager
import com.jetbrains.toolbox.gateway.ssh.openssh.GatewayAskpassHandler
import com.jetbrains.toolbox.openssh.OpenSshConnectionServiceImpl
import com.jetbrains.toolbox.gateway.ssh.openssh.SshConnectionInfoPreprocessor
import com.jetbrains.toolbox.gateway.station.LogCollectionStationService
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import com.jetbrains.toolbox.gateway.wrapper.JavaPluginApiWrapperFactory
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectLauncher
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.ProjectModelUpdater
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.toolsModule
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.fleet.FleetProtocolHandler
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.gateway.impl.GlobalLaunchServiceImpl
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
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.gateway.deploy.DownloadableToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.LocalSnapshotToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.RemoteDevLogArchiveCollectorImpl
import com.jetbrains.toolbox.gateway.project.RemoteProjectLogCollector
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.filteredBy
import com.jetbrains.toolbox.tools.LocalToolStateManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolStateManager
import okio.FileSystem
import okio.Path
import com.jetbrains.toolbox.gateway.ssh.SshExecutableLocationImpl
import com.jetbrains.toolbox.gateway.tools.ToolHintParserImpl
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.StringQualifier
import com.jetbrains.toolbox.gateway.impl.DialogServiceImpl
import com.jetbrains.toolbox.gateway.impl.ToolCounterpartManagerImpl
import com.jetbrains.toolbox.platform.plugins.marketplace.MarketplaceProgressUtil

// Koin bean definitions of the gateway, on top of the tools module: singletons and
// factories for plugin management, dialogs, SSH, remote projects and configuration providers.
val gatewayModule: Module = module {
    // Including the tools module means loading gatewayModule alone also brings in those
    // definitions, so lookups here can resolve beans that this module does not declare itself.
    includes(toolsModule)

    // This one string qualifier is shared by the two factories below and by the IDE connection
    // handler, which hands it to resolveProjectManager. The remote ProjectManager therefore stays
    // a separate definition from the unqualified one it filters.
    val remoteQualifier = named("remote")

    // Two tool managers are looked up by name. Some loaded module must define both names, or Koin
    // fails when this single is first resolved.
    single<ToolCounterpartManager> {
        ToolCounterpartManagerImpl(get(named("fleetToolManager")), get(named("ideaToolManager")))
    }

    // MarketplaceProgressUtil and MarketplacePluginFetcher are built inline, so this fetcher is a
    // separate instance from the single declared below. The other nine arguments are resolved by
    // type and passed in constructor order.
    single<PluginManagerImpl> {
        val progressUtil = MarketplaceProgressUtil()
        val fetcher = MarketplacePluginFetcher(get(), get())
        PluginManagerImpl(
            get(),
            get(),
            get(),
            get(),
            fetcher,
            progressUtil,
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }.bind(PluginManager::class)

    // The lambda looks up the existing PluginManagerImpl single instead of constructing one.
    // Refresh steps and plugin management therefore share one instance and its state, keyed here
    // by a qualifier named after the class.
    single<ApplicationsRefreshStep>(qualifier = TypeQualifier(PluginManagerImpl::class)) {
        get<PluginManagerImpl>()
    }

    single<MarketplacePluginFetcher> {
        MarketplacePluginFetcher(get(), get())
    }

    single<DevEnvironmentManager> {
        DevEnvironmentManagerImpl(get(), get())
    }

    single<PluginDataDirectoryProvider> {
        // The data directory argument is whatever value is registered under the name
        // "pluginDataDirectory", not a value resolved by type.
        PluginDataDirectoryProviderImpl(get(), get(named("pluginDataDirectory")))
    }

    single<PluginsSettingsProvider> {
        PluginsSettingsProviderImpl(get(), get(), get())
    }

    single<PluginSecretStoreProvider> {
        PluginSecretStoreProviderImpl(get())
    }

    single<DialogService> {
        DialogServiceImpl(get(), get())
    }

    single<CustomLaunchService> {
        // Here `it` is the ParametersHolder of the current request; it is forwarded to the
        // builder, which does not read it.
        createCustomLaunchService(it)
    }

    single<JavaPluginApiWrapperFactory> {
        createJavaPluginApiWrapperFactory(it)
    }

    // Binding to StationServiceRequestHandler puts this service, together with the client
    // connection handler below, into any getAll of request handlers. The string qualifier keeps
    // the two definitions apart.
    single<LogCollectionStationService>(
        qualifier = named("/remoteDev/collectLogs")
    ) {
        createLogCollectionStationService(it)
    }.bind(StationServiceRequestHandler::class)

    // Qualifying by GatewayProtocolHandler's class lets this handler sit beside other
    // ProtocolHandler definitions without clashing on the bare interface type.
    single<ProtocolHandler>(qualifier = TypeQualifier(GatewayProtocolHandler::class)) {
        createGatewayProtocolHandler(it)
    }

    single<ClientConnectionTracker> {
        createClientConnectionTracker(it)
    }

    single<HostConnectionMethods> {
        createHostConnectionMethods(it)
    }

    single<ConnectionStateListener> {
        createConnectionStateListener(it)
    }

    single<RawInterfacesFactory> {
        // The type argument fixes the transport used when the builder asks for its
        // ToolCounterpartManager.
        createRawInterfacesFactory<RemoteMessageTransport>(it)
    }

    single<GatewayDialogHandlerImpl> {
        // The bind makes the same dialog handler singleton available to code that asks for
        // GatewayUiDialogsHandler.
        createGatewayDialogHandler(it)
    }.bind(GatewayUiDialogsHandler::class)

    single<EnvironmentVisibilityManager> {
        createEnvironmentVisibilityManager(it)
    }

    single<SshPasswordStore> {
        createSshPasswordStore(it)
    }

    single<SshAuthenticationManager> {
        createSshAuthenticationManager(it)
    }

    single<GatewayAskpassHandler> {
        createGatewayAskpassHandler(it)
    }

    single<SshConnectionInfoPreprocessor> {
        createSshConnectionInfoPreprocessor(it)
    }

    single<OpenSshConnectionServiceImpl> {
        // Callers that request SshConnectionService, such as the plugin API wrapper factory,
        // receive this OpenSSH singleton through the bind.
        createOpenSshConnectionService(it)
    }.bind(SshConnectionService::class)

    // The three ProjectModelUpdater definitions below and this launcher are each keyed by a
    // TypeQualifier. This lets several implementations coexist under one interface type.
    single<ProjectLauncher>(
        qualifier = TypeQualifier(RemoteProjectLauncher::class)
    ) {
        createRemoteProjectLauncher(it)
    }

    single<ProjectDetector>(
        qualifier = TypeQualifier(RemoteProjectDetector::class)
    ) {
        createRemoteProjectDetector(it)
    }

    single<ProjectModelUpdater>(
        qualifier = TypeQualifier(RemoteToolLaunchMethodUpdater::class)
    ) {
        createRemoteToolLaunchMethodUpdater(it)
    }

    single<ProjectModelUpdater>(
        qualifier = TypeQualifier(CustomToolLaunchMethodUpdater::class)
    ) {
        createCustomToolLaunchMethodUpdater(it)
    }

    single<ProjectModelUpdater>(
        qualifier = TypeQualifier(CachedRemoteProjectLaunchMethodUpdater::class)
    ) {
        createProjectLaunchMethodUpdater(it)
    }

    // The project cache is a single, so the RemoteProjectSource built from it and any other reader
    // share one file-backed instance.
    single<RemoteProjectCache> {
        createRemoteProjectCache(it)
    }

    single<RemoteProjectSource> {
        // The bind makes this source one of the RemoteProjectListUpdateListener instances that
        // getAll returns.
        createRemoteProjectSource(it)
    }.bind(RemoteProjectListUpdateListener::class)

    single<RemoteProjectStatusAggregatorImpl> {
        // The bind lets consumers depend on the RemoteProjectStatusAggregator interface while
        // getting this implementation singleton.
        createRemoteProjectStatusAggregator(it)
    }.bind(RemoteProjectStatusAggregator::class)

    single<RemoteToolStateAggregator> {
        // The bind exposes the remote aggregator under the ToolStateAggregator interface.
        createRemoteToolStateAggregator(it)
    }.bind(ToolStateAggregator::class)

    single<CachedRemoteProjectSource> {
        createCachedRemoteProjectSource(it)
    }.apply {
        // This binds call has the same effect as .bind above. With it, getAll of
        // RemoteProjectListUpdateListener yields both the live and the cached project source.
        binds(arrayOf(RemoteProjectListUpdateListener::class))
    }

    single<ProjectDetector>(
        qualifier = TypeQualifier(CachedRemoteProjectSource::class)
    ) {
        // This definition does not create a second object; its builder returns the
        // CachedRemoteProjectSource single. The same instance therefore serves as source, listener
        // and project detector.
        createCachedRemoteProjectSourceForDetector(it)
    }

    // A factory, so every resolution builds a new filtered view. The caller must supply a
    // DevEnvironmentId in the parameters, which the builder reads by type.
    factory<ProjectManager>(qualifier = remoteQualifier) {
        createFilteredProjectManager(it)
    }

    factory<ProjectLogCollector>(qualifier = remoteQualifier) {
        // This factory also builds a new collector per request, scoped to the DevEnvironmentId
        // passed in the parameters.
        createRemoteProjectLogCollector(it)
    }

    single<RemoteDevLogArchiveCollector> {
        createRemoteDevLogArchiveCollector(it)
    }

    single<AgentDistributionProvider>(qualifier = named("defaultAgentProvider")) {
        // The concrete provider is chosen once, by Build.isSNAPSHOT, when this named single is
        // first resolved.
        createAgentDistributionProvider(it)
    }

    single<AgentDistributionProvider> {
        // The unqualified AgentDistributionProvider is only an alias. It returns the named default
        // instance, so both keys give the same object.
        getDefaultAgentDistributionProvider(it)
    }

    single<RemoteToolboxConfigurationManager> {
        createRemoteToolboxConfigurationManager(
            scope = this@single,
            parametersHolder = it
        )
    }

    // This provider and the next three are all bound to RemoteToolboxConfigurationProvider, so the
    // configuration manager's getAll receives the whole set.
    single<JBAccountConfigurationProvider> {
        createJBAccountConfigurationProvider(
            scope = this@single,
            parametersHolder = it
        )
    }.bind(RemoteToolboxConfigurationProvider::class)

    single<EnterpriseAccountConfigurationProvider> {
        createEnterpriseAccountConfigurationProvider(
            scope = this@single,
            parametersHolder = it
        )
    }.bind(RemoteToolboxConfigurationProvider::class)

    single<RemoteProxyPasswordConfigurationProvider> {
        createRemoteProxyPasswordConfigurationProvider(
            scope = this@single,
            parametersHolder = it
        )
    }.bind(RemoteToolboxConfigurationProvider::class)

    single<RemoteEventHandler> {
        createRemoteEventHandler(
            scope = this@single,
            parametersHolder = it
        )
    }.bind(RemoteToolboxConfigurationProvider::class)

    // The association manager is a single, so RawInterfacesFactoryImpl and the plugin API wrapper
    // factory share one instance and the associations it records.
    single<ToolToConnectionAssociationManager> {
        createToolToConnectionAssociationManager(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<DevEnvironmentActionProvider> {
        createDevEnvironmentActionProvider(
            scope = this@single,
            parametersHolder = it
        )
    }

    // The string qualifier distinguishes this handler from the log collection service, which is
    // also bound to StationServiceRequestHandler.
    single<ClientConnectionHandler>(
        qualifier = named("/remoteDev/clientConnection")
    ) {
        createClientConnectionHandler(
            scope = this@single,
            parametersHolder = it
        )
    }.bind(StationServiceRequestHandler::class)

    single<IntellijSshConfigImporter> {
        createIntellijSshConfigImporter(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<IntellijSshConfigManager> {
        createIntellijSshConfigManager(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<JbrDistributionProvider> {
        createJbrDistributionProvider(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<IdeConnectionRequestHandler> {
        createIdeConnectionRequestHandler(
            remote = remoteQualifier,
            scope = this@single,
            parametersHolder = it
        )
    }

    single<SshExecutableLocation> {
        createSshExecutableLocation(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<ToolHintParser> {
        createToolHintParser(
            scope = this@single,
            parametersHolder = it
        )
    }

    // Registering the dump makes the getOrNull in the OpenSSH builder return an instance. It also
    // gives the diagnostic collector factory below its required sshOutputDumpImpl.
    single<SshOutputDumpImpl> {
        createSshOutputDumpImpl(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<SshDiagnosticInfoCollectorFactory> {
        createSshDiagnosticInfoCollectorFactory(
            scope = this@single,
            parametersHolder = it
        )
    }

}

/**
 * The factory receives twelve dependencies in constructor order. Koin keys lookups by class, so
 * the type arguments of ToolCounterpartManager are erased and the single defined at the top of the
 * module is found. The log collector is the one named "remoteLogCollector", and only I18nManager's
 * state is passed, not the manager itself.
 */
private fun <T : RemoteMessageTransport> Scope.createRawInterfacesFactory(it: ParametersHolder) =
  RawInterfacesFactoryImpl<T>(
    get<HostConnectionMethods>(),
    get<AvailableToolProvider>(),
    get<FleetProtocolHandler>(),
    get<ToolCounterpartManager<T, RemoteClientPublicApi>>(),
    get<ToolLogCollector>(named("remoteLogCollector")),
    get<I18nManager>().state,
    get<RemoteToolboxConfigurationManager>(),
    get<ToolToConnectionAssociationManager>(),
    get<RemoteDevLogArchiveCollector>(),
    get<Keychain>(),
    get<CoroutineScope>(),
    get<ImageManager>()
  )

private fun Scope.createGatewayDialogHandler(it: ParametersHolder) =
  GatewayDialogHandlerImpl()

private fun Scope.createEnvironmentVisibilityManager(it: ParametersHolder): EnvironmentVisibilityManager =
  EnvironmentVisibilityManagerImpl(
    get()
  )

private fun Scope.createSshPasswordStore(it: ParametersHolder) =
  SshPasswordStore(get())

private fun Scope.createSshAuthenticationManager(it: ParametersHolder) =
  SshAuthenticationManager(
    get()
  )

private fun Scope.createGatewayAskpassHandler(it: ParametersHolder) =
  GatewayAskpassHandler(get())

private fun Scope.createSshConnectionInfoPreprocessor(it: ParametersHolder) =
  SshConnectionInfoPreprocessor(get())

// The SSH output dump is optional and only injected when it is registered
private fun Scope.createOpenSshConnectionService(it: ParametersHolder) =
  OpenSshConnectionServiceImpl(
    get(), get(), get(), get(), get(), getOrNull(), get(), get()
  )

/**
 * The three arguments are resolved by type in constructor order, so reordering the constructor
 * parameters changes which bean fills which slot only if their types also match.
 */
private fun Scope.createRemoteProjectLauncher(it: ParametersHolder) =
  RemoteProjectLauncher(
    get(), get(), get()
  )

private fun Scope.createRemoteProjectDetector(it: ParametersHolder) =
  RemoteProjectDetector(
    get()
  )

private fun Scope.createRemoteToolLaunchMethodUpdater(it: ParametersHolder) =
  RemoteToolLaunchMethodUpdater(
    get(), get()
  )

private fun Scope.createCustomToolLaunchMethodUpdater(it: ParametersHolder) =
  CustomToolLaunchMethodUpdater(
    get(), get(), get()
  )

// Koin definitions for the gateway's services: each private function creates
// one service from the scope it is given.

private fun Scope.createCustomLaunchService(it: ParametersHolder): CustomLaunchService {
    // No dependencies are resolved; the single definition makes this one GlobalLaunchServiceImpl
    // the shared CustomLaunchService.
    return GlobalLaunchServiceImpl()
}

/**
 * Eighteen dependencies are resolved one after another, and each get may create its single on
 * first use. They are then passed positionally, so the local order must match the constructor.
 */
private fun Scope.createJavaPluginApiWrapperFactory(it: ParametersHolder): JavaPluginApiWrapperFactory {
    val remoteToolboxClientFactory = get<RemoteToolboxClientFactory>()
    val pluginsSettingsProvider = get<PluginsSettingsProvider>()
    val rawInterfacesFactory = get<RawInterfacesFactory>()
    val pluginSecretStoreProvider = get<PluginSecretStoreProvider>()
    val pluginDataDirectoryProvider = get<PluginDataDirectoryProvider>()
    val windowManager = get<WindowManager>()
    val remoteDevLogArchiveCollector = get<RemoteDevLogArchiveCollector>()
    // getAll returns every bean bound to the listener type. Among the definitions above, those are
    // RemoteProjectSource and CachedRemoteProjectSource.
    val remoteProjectListUpdateListeners = getAll<RemoteProjectListUpdateListener>()
    val sshPasswordStore = get<SshPasswordStore>()
    // This resolves to OpenSshConnectionServiceImpl through its bind to SshConnectionService.
    val sshConnectionService = get<SshConnectionService>()
    // In this module only DefaultDevEnvironmentActionProvider is declared for this type, but
    // getAll collects every loaded definition of it.
    val envActionProviders = getAll<DevEnvironmentActionProvider>()
    val coroutineScope = get<CoroutineScope>()
    val statisticsManager = get<StatisticsManager>()
    val clientConnectionHandleManager = get<JBClientConnectionHandleManager>()
    val toolAssociationManager = get<ToolToConnectionAssociationManager>()
    val clientConnectionTracker = get<ClientConnectionTracker>()
    val dialogService = get<DialogService>()
    val diagnosticInfoCollectorFactory = get<SshDiagnosticInfoCollectorFactory>()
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
    // The tracker is the shared single, so the log service and the connection handlers see the
    // same set of tracked connections.
    return LogCollectionStationService(remoteDevLogArchiveCollector, get<ClientConnectionTracker>())
}

private fun Scope.createGatewayProtocolHandler(it: ParametersHolder): GatewayProtocolHandler {
    val devEnvironmentManager = get<DevEnvironmentManager>()
    // PluginManager resolves through the bind on PluginManagerImpl, which is the same instance
    // registered as a refresh step.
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

private fun Scope.createClientConnectionTracker(it: ParametersHolder): ClientConnectionTracker {
    val discoveryService = get<DiscoveryService>()
    val stationServicesClientProvider = get<StationServicesClientProvider>()
    // The restart inhibitor is resolved inline as the third constructor argument.
    return ClientConnectionTracker(discoveryService, stationServicesClientProvider, get<AppRestartInhibitor>())
}

/**
 * Nine dependencies are resolved into locals and a tenth, the CoroutineScope, inline. All are
 * passed positionally to HostConnectionMethods.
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

private fun Scope.createConnectionStateListener(it: ParametersHolder): ConnectionStateListener {
    // The listener is built around the shared DevEnvironmentManager single.
    val manager = get<DevEnvironmentManager>()
    return ConnectionStateListener(manager)
}

// Koin definitions that build the remote project, log and agent distribution services.
private fun Scope.createProjectLaunchMethodUpdater(it: ParametersHolder): CachedRemoteProjectLaunchMethodUpdater {
    val manager = get<DevEnvironmentManager>()
    // This is the single CachedRemoteProjectSource, the same object that is registered as a
    // listener and as a ProjectDetector.
    val source = get<CachedRemoteProjectSource>()
    val parser = get<ToolHintParser>()
    return CachedRemoteProjectLaunchMethodUpdater(manager, source, parser, get<CoroutineScope>())
}

private fun Scope.createRemoteProjectCache(it: ParametersHolder): RemoteProjectCache {
    // The file name is resolved under the toolbox cache location; for a cache location c, the
    // cache file is c/remote_projects.json.
    val path = get<WellKnownPaths>().toolboxCacheLocation.resolve("remote_projects.json")
    return RemoteProjectCache(path, get<FileSystem>())
}

private fun Scope.createRemoteProjectSource(it: ParametersHolder): RemoteProjectSource {
    val manager = get<DevEnvironmentManager>()
    val cache = get<RemoteProjectCache>()
    // The live source reads and writes through the cache single created just above.
    return RemoteProjectSource(manager, cache, get<CoroutineScope>())
}

private fun Scope.createRemoteProjectStatusAggregator(it: ParametersHolder): RemoteProjectStatusAggregatorImpl {
    val manager = get<DevEnvironmentManager>()
    // The second argument is the ToolProcessManager, not another DevEnvironmentManager; the
    // numbered local names only reflect order.
    val manager1 = get<ToolProcessManager>()
    return RemoteProjectStatusAggregatorImpl(manager, manager1, get<CoroutineScope>())
}

private fun Scope.createRemoteToolStateAggregator(it: ParametersHolder): RemoteToolStateAggregator {
    val manager = get<DevEnvironmentManager>()
    // The lookup is keyed on LocalToolStateManager, so that concrete class must have its own
    // definition. The declared type only widens the value after resolution.
    val manager1: ToolStateManager = get<LocalToolStateManager>()
    return RemoteToolStateAggregator(manager, manager1, get<CoroutineScope>())
}

private fun Scope.createCachedRemoteProjectSource(it: ParametersHolder): CachedRemoteProjectSource {
    val manager = get<DevEnvironmentManager>()
    // The cached source gets no RemoteProjectCache, unlike RemoteProjectSource.
    return CachedRemoteProjectSource(manager, get<CoroutineScope>())
}

private fun Scope.createCachedRemoteProjectSourceForDetector(it: ParametersHolder): CachedRemoteProjectSource {
    // This returns the existing single rather than building a new object, so detector and source
    // share state.
    return get<CachedRemoteProjectSource>()
}

// Keeps only remote projects that belong to the given environment.
private fun isProjectInEnvironment(environmentId: RemoteProject.EnvironmentId, project: Project): Boolean {
    // The `is` check smart-casts project, which is what makes environmentId accessible. Every
    // non-remote project yields false.
    return project is RemoteProject && project.environmentId == environmentId
}

private fun Scope.createFilteredProjectManager(parameters: ParametersHolder): ProjectManager {
    // The DevEnvironmentId parameter is converted to the project-side environment id before
    // filtering.
    val environmentId = parameters.get<DevEnvironmentId>().toProjectEnvironmentId()
    // The base ProjectManager here is the unqualified definition, not the remote-qualified
    // factory, so the lookup does not recurse into itself. For example, a RemoteProject whose
    // environmentId equals the converted id passes, while a local Project is dropped.
    return get<ProjectManager>().filteredBy { isProjectInEnvironment(environmentId, it) }
}

private fun Scope.createRemoteProjectLogCollector(parameters: ParametersHolder): ProjectLogCollector {
    // Unlike the filtered manager, the collector receives the raw DevEnvironmentId and the
    // unfiltered ProjectManager.
    val id = parameters.get<DevEnvironmentId>()
    val manager = get<ProjectManager>()
    val collector = get<RemoteDevLogArchiveCollector>()
    return RemoteProjectLogCollector(id, manager, collector, get<CoroutineScope>())
}

private fun Scope.createRemoteDevLogArchiveCollector(it: ParametersHolder): RemoteDevLogArchiveCollector {
    val system = get<FileSystem>()
    val manager = get<ToolCounterpartManager>()
    val collector = get<ToolLogCollector>(named("remoteLogCollector"))
    val manager1 = get<DevEnvironmentManager>()
    val manager2 = get<OSIntegrationManager>()
    // The "log-dir" path is the same named value the SSH output dump uses for its logs directory.
    val path = get<Path>(named("log-dir"))
    // The log prefix is a String resolved by the name "log-prefix", because String alone would not
    // identify a bean.
    val s = get<String>(named("log-prefix"))
    return RemoteDevLogArchiveCollectorImpl(system, manager, collector, manager1, manager2, path, s, get<FileUtils>())
}

private fun Scope.createAgentDistributionProvider(it: ParametersHolder): AgentDistributionProvider {
    val provider: AgentDistributionProvider
    // Snapshot builds use the local snapshot provider over the JBR provider and file system; all
    // other builds use the downloadable provider with download and snackbar managers. Both
    // branches depend on JbrDistributionProvider.
    if (Build.isSNAPSHOT) {
        val provider1 = get<JbrDistributionProvider>()
        provider = LocalSnapshotToolboxAgentDistributionProvider(provider1, get<FileSystem>())
    } else {
        val manager = get<DownloadManager>()
        val manager1 = get<SnackbarManager>()
        provider = DownloadableToolboxAgentDistributionProvider(
            manager,
            manager1,
            jbrDistributionProvider = get<JbrDistributionProvider>()
        )
    }
    return provider
}

private fun Scope.getDefaultAgentDistributionProvider(it: ParametersHolder): AgentDistributionProvider {
    // Resolving by name reaches the snapshot-or-download provider chosen above.
    return get<AgentDistributionProvider>(named("defaultAgentProvider"))
}

private fun createRemoteToolboxConfigurationManager(scope: Scope, parametersHolder: ParametersHolder): RemoteToolboxConfigurationManager {
  // getAll runs when the manager is first created. It receives the configuration providers whose
  // definitions are loaded at that moment, including the four declared in this module.
  return RemoteToolboxConfigurationManager(
        remoteToolboxConfigurationProviders = scope.getAll<RemoteToolboxConfigurationProvider>()
      )
}

private fun createJBAccountConfigurationProvider(scope: Scope, parametersHolder: ParametersHolder): JBAccountConfigurationProvider {
  // The account argument is resolved by the type of the constructor's account parameter.
  return JBAccountConfigurationProvider(account = scope.get())
}

private fun createEnterpriseAccountConfigurationProvider(scope: Scope, parametersHolder: ParametersHolder): EnterpriseAccountConfigurationProvider {
  // Both arguments are resolved by their parameter types from the same Koin scope.
  return EnterpriseAccountConfigurationProvider(
          enterpriseAccountProvider = scope.get(),
          enterpriseConfigManager = scope.get(),
      )
}

private fun createRemoteProxyPasswordConfigurationProvider(scope: Scope, parametersHolder: ParametersHolder): RemoteProxyPasswordConfigurationProvider {
  // The keychain comes from the shared Keychain definition.
  return RemoteProxyPasswordConfigurationProvider(
          keychain = scope.get(),
      )
}

private fun createRemoteEventHandler(scope: Scope, parametersHolder: ParametersHolder): RemoteEventHandler {
  // The notification, snackbar and URL handling dependencies are each resolved by their
  // constructor parameter type.
  return RemoteEventHandler(
          notifications = scope.get(),
          snackbarManager = scope.get(),
          urlHandler = scope.get(),
      )
}

private fun createToolToConnectionAssociationManager(scope: Scope, parametersHolder: ParametersHolder): ToolToConnectionAssociationManager {
  // This takes no dependencies; its state lives only in the single instance.
  return ToolToConnectionAssociationManager()
}

private fun createDevEnvironmentActionProvider(scope: Scope, parametersHolder: ParametersHolder): DevEnvironmentActionProvider {
  // This uses the shared log archive collector and UI state.
  return DefaultDevEnvironmentActionProvider(
          remoteDevLogArchiveCollector = scope.get(),
          uiGlobalState = scope.get(),
      )
}

private fun createClientConnectionHandler(scope: Scope, parametersHolder: ParametersHolder): ClientConnectionHandler {
  // Each named argument is filled by a scope.get of that parameter's type. The `scope` argument is
  // a bean resolved from the Koin scope, not the Koin scope itself.
  return ClientConnectionHandler(
          pbcManager = scope.get(),
          clientConnectionTracker = scope.get(),
          keyAuthenticationManager = scope.get(),
          windowManager = scope.get(),
          uiGlobalState = scope.get(),
          i18nManager = scope.get(),
          scope = scope.get(),
      )
}

private fun createIntellijSshConfigImporter(scope: Scope, parametersHolder: ParametersHolder): IntellijSshConfigImporter {
  // The importer only needs the file system; the manager below obtains it through its
  // sshConfigImporter argument.
  return IntellijSshConfigImporter(fileSystem = scope.get())
}

private fun createIntellijSshConfigManager(scope: Scope, parametersHolder: ParametersHolder): IntellijSshConfigManager {
  // The sshConfigImporter argument resolves to the IntellijSshConfigImporter single declared
  // above.
  return IntellijSshConfigManager(
          toolManager = scope.get(),
          sshConfigImporter = scope.get(),
          directoriesPathResolver = scope.get(),
          scope = scope.get(),
      )
}

private fun createJbrDistributionProvider(scope: Scope, parametersHolder: ParametersHolder): JbrDistributionProvider {
  // No dependencies are resolved; the agent providers share this single.
  return JbrDistributionProvider()
}

// Resolves the project manager registered under the given qualifier for one dev environment.
private fun resolveProjectManager(
  scope: Scope,
  remote: StringQualifier,
  id: DevEnvironmentId
): ProjectManager = scope.get<ProjectManager>(remote) { parametersOf(id) }

/**
 * The resolver lambda captures the Koin scope and the qualifier. Each call reaches the remote
 * factory, so every invocation returns a new ProjectManager filtered to the given environment id.
 */
private fun createIdeConnectionRequestHandler(remote: StringQualifier, scope: Scope, parametersHolder: ParametersHolder): IdeConnectionRequestHandler {
  return IdeConnectionRequestHandler(
          toolHintParser = scope.get(),
          devEnvironmentManager = scope.get(),
          projectManagerResolver = { id -> resolveProjectManager(scope = scope, remote = remote, id = id) },
          customLaunchService = scope.get(),
          scope = scope.get(),
          )
}

private fun createSshExecutableLocation(scope: Scope, parametersHolder: ParametersHolder): SshExecutableLocation {
  // The SSH location is built from the settings manager and a provider of common OpenSSH paths.
  return SshExecutableLocationImpl(
          settingsManager = scope.get(),
          commonOpenSshPathsProvider = scope.get(),
      )
}

private fun createToolHintParser(scope: Scope, parametersHolder: ParametersHolder): ToolHintParser {
  // The parser is created with no dependencies and the parameter holder is ignored.
  return ToolHintParserImpl()
}

private fun createSshOutputDumpImpl(scope: Scope, parametersHolder: ParametersHolder): SshOutputDumpImpl {
  return SshOutputDumpImpl(
          logsDirectory = scope.get<Path>(named("log-dir")).toNioPath(),
          clock = scope.get(),
          coroutineScope = scope.get(),
      )
}

private fun createSshDiagnosticInfoCollectorFactory(scope: Scope, parametersHolder: ParametersHolder): SshDiagnosticInfoCollectorFactory {
  return SshDiagnosticInfoCollectorFactory(
          sshOutputDumpImpl = scope.get(),
          fileSystem = scope.get(),
      )
}
