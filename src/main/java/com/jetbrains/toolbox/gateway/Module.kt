package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.ToolboxLogArchiveCollector
import com.jetbrains.toolbox.gateway.deploy.logs.ToolboxLogArchiveCollectorImpl
import com.jetbrains.toolbox.gateway.impl.LocalToolStateAggregator
import com.jetbrains.toolbox.gateway.deploy.RemoteDevLogArchiveCollectorImpl
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.project.DummyRemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.project.RemoteProjectLogCollector
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.filteredBy
import kotlinx.coroutines.CoroutineScope
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateColorPalette
import com.jetbrains.toolbox.gateway.impl.GlobalLaunchServiceImpl
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigImporter
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigManager
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.tools.ToolHintParserImpl
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import com.jetbrains.toolbox.ui.EnvironmentStateColorPaletteImpl
import org.koin.core.parameter.parametersOf
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.platform.plugins.marketplace.MarketplacePluginFetcher
import com.jetbrains.toolbox.platform.plugins.marketplace.MarketplacePluginsProvider
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.LocalToolStateManager
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationProvider
import com.jetbrains.toolbox.gateway.deploy.DownloadableToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.impl.RemoteEventHandler
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.pluginManagement.BuiltinRemoteDevPluginLoader
import com.jetbrains.toolbox.gateway.pluginManagement.ExternalRemoteDevPluginLoader
import com.jetbrains.toolbox.gateway.pluginManagement.PluginBridge
import com.jetbrains.toolbox.gateway.pluginManagement.PluginManagerImpl
import com.jetbrains.toolbox.gateway.ssh.DirectSshClient
import com.jetbrains.toolbox.gateway.ssh.PluginApiConnectionInfoPreprocessor
import com.jetbrains.toolbox.gateway.ssh.RemoteDevConnectionProtocolHandler
import com.jetbrains.toolbox.gateway.ssh.SshClient
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.gateway.ssh.ToolboxSshPromptHandlerFactory
import com.jetbrains.toolbox.gateway.ssh.openssh.GatewayAskpassHandler
import com.jetbrains.toolbox.gateway.wrapper.JavaPluginApiWrapperFactory
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.openssh.OpenSshConnectionServiceImpl
import com.jetbrains.toolbox.openssh.SshAuthenticationManager
import com.jetbrains.toolbox.openssh.SshConnectionService
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.platform.plugins.ActivePluginConnections
import com.jetbrains.toolbox.platform.plugins.InstalledPluginEntity
import com.jetbrains.toolbox.platform.plugins.PluginLoaders
import com.jetbrains.toolbox.platform.plugins.marketplace.MarketplaceProgressUtil
import com.jetbrains.toolbox.rpc.HandshakeProcedureImpl
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactoryImpl
import com.jetbrains.toolbox.rpc.agentVersionName
import com.jetbrains.toolbox.settings.SettingsManager
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

// Registers the gateway's singletons: the plugin manager with its loaders, the dev environment
// manager, and the dummy environment visibility manager, remote log archive collector and remote
// project status aggregator, and the tool state aggregator.
internal val dummyGatewayModule: Module = module {
  // Each single is built once, on first request, and shared after that.
  // The remote-development plugins: the manager loads the built-in ones and the folders of its plugins
  // directory through the loaders, which wrap each plugin as a provider of the environment manager.
  single { PluginManagerImpl(get(), get(), get(), get(), get(), MarketplaceProgressUtil(), get(), get(), get(), get(), get()) } bind PluginManager::class
  single { PluginLoaders(listOf(get<BuiltinRemoteDevPluginLoader>(), get<ExternalRemoteDevPluginLoader>())) }
  single { BuiltinRemoteDevPluginLoader(get(), get()) }
  single { ExternalRemoteDevPluginLoader(get(), get(), get(named("plugin-api-classloader")), get(), get()) }
  single<DevEnvironmentManager> { DevEnvironmentManagerImpl(LocalEnvironmentProvider(get())) }
  // The entity types the plugin manager and the plugin bridge keep in the store.
  single<EntityType<*>>(TypeQualifier(InstalledPluginEntity.Companion::class)) { InstalledPluginEntity }
  single<EntityType<*>>(TypeQualifier(PluginDevEnvironmentProviderEntity.Companion::class)) { PluginDevEnvironmentProviderEntity }
  // Keeps the plugin entities in step with the providers from the start.
  single(createdAtStart = true) { PluginBridge(get(), get(), get()) }
  single { JavaPluginApiWrapperFactory(get(), get(), get(), get(), get(), get(), get(), getAll(), get(), getAll(), get(), get(), get(), get(), get(), get(), get()) }
  single<Path>(named("pluginDataDirectory")) { get<WellKnownPaths>().toolboxDataLocation.resolve("plugins") }
  single<PluginDataDirectoryProvider> { PluginDataDirectoryProviderImpl(get(), get(named("pluginDataDirectory"))) }
  single<PluginsSettingsProvider> { PluginsSettingsProviderImpl(get(), get()) }
  single<PluginSecretStoreProvider> { PluginSecretStoreProviderImpl(get()) }
  single { ClientConnectionTracker(get(), get(), get()) } bind ActivePluginConnections::class
  single { ToolToConnectionAssociationManager() }
  single { HostConnectionMethods(get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
  single { RemoteEventHandler(get(), get(), get()) } bind RemoteToolboxConfigurationProvider::class
  single { RemoteToolboxConfigurationManager(getAll()) }
  single<RawInterfacesFactory> {
    RawInterfacesFactoryImpl(get(), get(), get(), get(named("remoteLogCollector")), get<I18nManager>().state, get(), get(), get(), get(), get(), get(), get(), get())
  }
  // Transport statistics are kept, as the environment connection shows them.
  single<RemoteToolboxClientFactory> {
    RemoteToolboxClientFactoryImpl(HandshakeProcedureImpl(get(agentVersionName)), get(), true, get<SettingsManager>().settings, get(), get(), get())
  }
  single { SshPasswordStore() }
  single { SshAuthenticationManager(get()) }
  single<SshConnectionService> {
    OpenSshConnectionServiceImpl(get(), get(), get(), GatewayAskpassHandler(get()), get(named("cache-dir-nio")), getOrNull(), get(), get())
  }
  single { ToolboxSshPromptHandlerFactory(get(), get(), get()) }
  single { PluginApiConnectionInfoPreprocessor() }
  single<SshClient> { DirectSshClient(get(), get(), get(), get(), get()) }
  single { JbrDistributionProvider() }
  single<AgentDistributionProvider> { DownloadableToolboxAgentDistributionProvider(get(), get(), jbrDistributionProvider = get()) }
  // The application services each plugin's service locator hands on (as gatewayModule creates them).
  single<CustomLaunchService> { GlobalLaunchServiceImpl() }
  single { ConnectionStateListener(get()) }
  single<ToolHintParser> { ToolHintParserImpl() }
  single { IdeConnectionRequestHandler(get(), get(), { id -> get<ProjectManager>(named("remote")) { parametersOf(id) } }, get(), get()) }
  single { IntellijSshConfigImporter(get()) }
  single { IntellijSshConfigManager(get(), get(), get(), get()) }
  single<EnvironmentStateColorPalette> { EnvironmentStateColorPaletteImpl }
  single<EnvironmentVisibilityManager> { DummyEnvironmentVisibilityManager() }
  single<RemoteDevLogArchiveCollector> { RemoteDevLogArchiveCollectorImpl(get(), get(), get(named("remoteLogCollector")), get(), get(), get(named("log-dir")), get(named("log-prefix")), get()) }
  single<RemoteProjectStatusAggregator> { DummyRemoteProjectStatusAggregator() }
  // An environment's project list: the shared projects of that environment, and its log collector (the environment's id as parameter).
  factory<ProjectManager>(named("remote")) { params ->
    val environmentId = params.get<DevEnvironmentId>().toProjectEnvironmentId()
    get<ProjectManager>().filteredBy { it is RemoteProject && it.environmentId == environmentId }
  }
  factory<ProjectLogCollector>(named("remote")) { params ->
    RemoteProjectLogCollector(params.get(), get(), get(), get<CoroutineScope>())
  }
  // Unlike the other bindings, this one is not a dummy. It resolves LocalToolStateManager from the
  // container, so that type must be registered in a loaded module or the first lookup fails.
  single<ToolStateAggregator> { LocalToolStateAggregator(get<LocalToolStateManager>()) }
  // No copy of the module registers the Toolbox log collector (the settings' "collect logs" asks for it).
  single<ToolboxLogArchiveCollector> { ToolboxLogArchiveCollectorImpl(get(), get(), get(), get()) }
  // The marketplace the plugin list reads: gatewayModule registers the fetcher; no copy registers the provider.
  single { MarketplacePluginFetcher(get(), get()) }
  single { MarketplacePluginsProvider(get(), get(), get(), get()) }
  // jetbrains://gateway/enable|disable, as coreGatewayModule registers it.
  single<ProtocolHandler>(TypeQualifier(GatewayEnableProtocolHandler::class)) { GatewayEnableProtocolHandler(get()) }
  // jetbrains://gateway/<plugin>/… and remote-dev/<plugin>/new-environment, keyed by their classes as gatewayModule keys the first.
  single<ProtocolHandler>(TypeQualifier(GatewayProtocolHandler::class)) { GatewayProtocolHandler(get(), get(), get(), get(), get(), get()) }
  single<ProtocolHandler>(TypeQualifier(RemoteDevConnectionProtocolHandler::class)) { RemoteDevConnectionProtocolHandler(get(), get(), get(), get(), get(), get()) }
}
