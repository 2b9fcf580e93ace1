/*
 * Defines Koin modules that register gateway services as singletons, each shared once created.
 * Constructor arguments are resolved by type through get(), and named qualifiers pick a specific
 * instance of a type.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.impl.DialogServiceImpl
import com.jetbrains.toolbox.gateway.impl.ToolCounterpartManagerImpl
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.SettingsManager
import org.koin.core.module.dsl.new
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * With createdAtStart false, the handler is not built when the module loads, and bind also
 * registers it under ProtocolHandler.
 */
val coreGatewayModule = module(createdAtStart = false) {
  single {
    GatewayEnableProtocolHandler(get<SettingsManager>())
  } bind ProtocolHandler::class
}

val gatewayModule = module {
  // Combines the Fleet and IDEA counterpart managers into one
  single<ToolCounterpartManager> {
    ToolCounterpartManagerImpl(get(named("fleetToolManager")), get(named("ideaToolManager")))
  }
  single<PluginManager> {
    PluginManagerImpl(
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      get(named("plugin-api-classloader")),
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
    )
  }
  // new resolves each MarketplacePluginFetcher constructor parameter with get(), by type.
  single { new(::MarketplacePluginFetcher) }
  single<DevEnvironmentManager> {
    DevEnvironmentManagerImpl(get(), get())
  }
  single<PluginDataDirectoryProvider> {
    PluginDataDirectoryProviderImpl(get(), get(named("pluginDataDirectory")))
  }
  single<PluginsSettingsProvider> {
    PluginsSettingsProviderImpl(get(), get())
  }
  single<PluginSecretStoreProvider> {
    PluginSecretStoreProviderImpl(get())
  }
  single<DialogService> {
    DialogServiceImpl(get(), get())
  }
}

/**
 * Has no definitions, so loading it registers nothing.
 */
val dummyGatewayModule = module {
}
