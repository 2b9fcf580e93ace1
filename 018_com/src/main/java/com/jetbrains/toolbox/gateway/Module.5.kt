package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.ToolboxLogArchiveCollector
import com.jetbrains.toolbox.gateway.deploy.logs.ToolboxLogArchiveCollectorImpl
import com.jetbrains.toolbox.gateway.impl.LocalToolStateAggregator
import com.jetbrains.toolbox.gateway.log.DummyRemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.project.DummyRemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.platform.plugins.marketplace.MarketplacePluginFetcher
import com.jetbrains.toolbox.platform.plugins.marketplace.MarketplacePluginsProvider
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.LocalToolStateManager
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

// Registers the dummy and default singletons for the gateway: plugin manager,
// dev environment manager, environment visibility manager, remote log archive
// collector, remote project status aggregator and tool state aggregator.
internal val dummyGatewayModule: Module = module {
  // Each single is built once, on first request, and shared after that.
  single<PluginManager> { DummyPluginManager() }
  single<DevEnvironmentManager> { DummyDevEnvironmentManager() }
  single<EnvironmentVisibilityManager> { DummyEnvironmentVisibilityManager() }
  single<RemoteDevLogArchiveCollector> { DummyRemoteDevLogArchiveCollector() }
  single<RemoteProjectStatusAggregator> { DummyRemoteProjectStatusAggregator() }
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
}
