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

// Koin bean definitions of the gateway, on top of the tools module: singletons and
// factories for plugin management, dialogs, SSH, remote projects and configuration providers.
val gatewayModule: Module = module {
    // Loading this module also loads every toolsModule definition, so types from there can be
    // resolved by the create functions here.
    includes(toolsModule)

    // Shared by the two factories and the IDE connection handler below, so all of them agree on
    // one qualifier value.
    val remoteQualifier = named("remote")

    // Each single is built lazily on its first resolution and then reused for this Koin instance.
    // The parameters given to get are forwarded unchanged as parametersHolder.
    single<ToolCounterpartManager> {
        createToolCounterpartManager(
            scope = this@single,
            parametersHolder = it
        )
    }

    // Registered under its concrete class and bound to PluginManager, so lookups by either type
    // return the same instance.
    single<PluginManagerImpl> {
        createPluginManager(
            scope = this@single,
            parametersHolder = it
        )
    }.bind(PluginManager::class)

    // Qualified by the PluginManagerImpl type so that this refresh step has its own key, apart
    // from any other ApplicationsRefreshStep.
    single<ApplicationsRefreshStep>(qualifier = TypeQualifier(PluginManagerImpl::class)) {
        createApplicationsRefreshStep(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<MarketplacePluginFetcher> {
        createMarketplacePluginFetcher(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<DevEnvironmentManager> {
        createDevEnvironmentManager(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<PluginDataDirectoryProvider> {
        createPluginDataDirectoryProvider(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<PluginsSettingsProvider> {
        createPluginsSettingsProvider(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<PluginSecretStoreProvider> {
        createPluginSecretStoreProvider(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<DialogService> {
        createDialogService(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<CustomLaunchService> {
        createCustomLaunchService(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<JavaPluginApiWrapperFactory> {
        createJavaPluginApiWrapperFactory(
            scope = this@single,
            parametersHolder = it
        )
    }

    // The qualifier string is part of the lookup key and carries over to the
    // StationServiceRequestHandler binding. A caller must pass this exact string to get this
    // handler rather than the one under "/remoteDev/clientConnection", which binds the same type.
    single<LogCollectionStationService>(
        qualifier = named("/remoteDev/collectLogs")
    ) {
        createLogCollectionStationService(
            scope = this@single,
            parametersHolder = it
        )
    }.bind(StationServiceRequestHandler::class)

    // Keyed by GatewayProtocolHandler, so a lookup of ProtocolHandler needs that TypeQualifier.
    single<ProtocolHandler>(qualifier = TypeQualifier(GatewayProtocolHandler::class)) {
        createProtocolHandler(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<ClientConnectionTracker> {
        createClientConnectionTracker(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<HostConnectionMethods> {
        createHostConnectionMethods(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<ConnectionStateListener> {
        createConnectionStateListener(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<RawInterfacesFactory> {
        createRawInterfacesFactory(
            scope = this@single,
            parametersHolder = it
        )
    }

    // Resolvable both as GatewayDialogHandlerImpl and as GatewayUiDialogsHandler, with one shared
    // instance.
    single<GatewayDialogHandlerImpl> {
        createGatewayDialogHandler(
            scope = this@single,
            parametersHolder = it
        )
    }.bind(GatewayUiDialogsHandler::class)

    single<EnvironmentVisibilityManager> {
        createEnvironmentVisibilityManager(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<SshPasswordStore> {
        createSshPasswordStore(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<SshAuthenticationManager> {
        createSshAuthenticationManager(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<GatewayAskpassHandler> {
        createGatewayAskpassHandler(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<SshConnectionInfoPreprocessor> {
        createSshConnectionInfoPreprocessor(
            scope = this@single,
            parametersHolder = it
        )
    }

    // Lookups by SshConnectionService get this OpenSSH-based singleton.
    single<OpenSshConnectionServiceImpl> {
        createOpenSshConnectionService(
            scope = this@single,
            parametersHolder = it
        )
    }.bind(SshConnectionService::class)

    // Qualified by RemoteProjectLauncher, so plain ProjectLauncher lookups do not reach it.
    single<ProjectLauncher>(
        qualifier = TypeQualifier(RemoteProjectLauncher::class)
    ) {
        createRemoteProjectLauncher(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<ProjectDetector>(
        qualifier = TypeQualifier(RemoteProjectDetector::class)
    ) {
        createRemoteProjectDetector(
            scope = this@single,
            parametersHolder = it
        )
    }

    // Three ProjectModelUpdater singletons are registered, each keyed by a TypeQualifier of its
    // own class. Two definitions with the same type and qualifier would map to one key, and only
    // one of them could be resolved.
    single<ProjectModelUpdater>(
        qualifier = TypeQualifier(RemoteToolLaunchMethodUpdater::class)
    ) {
        createRemoteToolLaunchMethodUpdater(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<ProjectModelUpdater>(
        qualifier = TypeQualifier(CustomToolLaunchMethodUpdater::class)
    ) {
        createCustomToolLaunchMethodUpdater(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<ProjectModelUpdater>(
        qualifier = TypeQualifier(CachedRemoteProjectLaunchMethodUpdater::class)
    ) {
        createCachedRemoteProjectLaunchMethodUpdater(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<RemoteProjectCache> {
        createRemoteProjectCache(
            scope = this@single,
            parametersHolder = it
        )
    }

    // Resolves both as RemoteProjectSource and as a RemoteProjectListUpdateListener, with one
    // shared instance.
    single<RemoteProjectSource> {
        createRemoteProjectSource(
            scope = this@single,
            parametersHolder = it
        )
    }.bind(RemoteProjectListUpdateListener::class)

    // Consumers of RemoteProjectStatusAggregator get this single instance.
    single<RemoteProjectStatusAggregatorImpl> {
        createRemoteProjectStatusAggregator(
            scope = this@single,
            parametersHolder = it
        )
    }.bind(RemoteProjectStatusAggregator::class)

    // Bound to ToolStateAggregator, so lookups by that type return this remote aggregator.
    single<RemoteToolStateAggregator> {
        createRemoteToolStateAggregator(
            scope = this@single,
            parametersHolder = it
        )
    }.bind(ToolStateAggregator::class)

    single<CachedRemoteProjectSource> {
        createCachedRemoteProjectSource(
            scope = this@single,
            parametersHolder = it
        )
    }.apply {
        // apply with binds adds RemoteProjectListUpdateListener as a secondary type, just as bind
        // does on the other definitions. With RemoteProjectSource, two singletons now share that
        // secondary type, so a getAll of the listener type returns both.
        binds(arrayOf(RemoteProjectListUpdateListener::class))
    }

    // Second ProjectDetector, kept apart from the remote detector by qualifying with
    // CachedRemoteProjectSource instead of RemoteProjectDetector.
    single<ProjectDetector>(
        qualifier = TypeQualifier(CachedRemoteProjectSource::class)
    ) {
        createCachedRemoteProjectDetector(
            scope = this@single,
            parametersHolder = it
        )
    }

    // A factory builds a new ProjectManager on every resolution, unlike the singles. It is only
    // found when the lookup passes the "remote" qualifier.
    factory<ProjectManager>(qualifier = remoteQualifier) {
        createProjectManager(
            scope = this@factory,
            parametersHolder = it
        )
    }

    // Also a per-resolution factory under the "remote" qualifier, so each get yields a fresh
    // collector.
    factory<ProjectLogCollector>(qualifier = remoteQualifier) {
        createProjectLogCollector(
            scope = this@factory,
            parametersHolder = it
        )
    }

    single<RemoteDevLogArchiveCollector> {
        createRemoteDevLogArchiveCollector(
            scope = this@single,
            parametersHolder = it
        )
    }

    // The named and unqualified AgentDistributionProvider definitions use different keys. A plain
    // get returns the unqualified one, and the default needs named("defaultAgentProvider") at the
    // lookup.
    single<AgentDistributionProvider>(qualifier = named("defaultAgentProvider")) {
        createDefaultAgentDistributionProvider(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<AgentDistributionProvider> {
        createAgentDistributionProvider(
            scope = this@single,
            parametersHolder = it
        )
    }

    single<RemoteToolboxConfigurationManager> {
        createRemoteToolboxConfigurationManager(
            scope = this@single,
            parametersHolder = it
        )
    }

    // Four singletons bind RemoteToolboxConfigurationProvider, including RemoteEventHandler below.
    // Code that needs every provider must resolve them with getAll, and each still resolves under
    // its own class.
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

    // Shares the StationServiceRequestHandler secondary type with the log collection service. The
    // differing named qualifier keeps the two lookup keys apart, so changing either string changes
    // what callers must request.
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

    // The "remote" qualifier is handed to the create function, which ties this handler to the
    // qualified definitions above. The qualifier of the handler itself is the default.
    single<IdeConnectionRequestHandler> {
        createIdeConnectionRequestHandler(
            qualifier = remoteQualifier,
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
