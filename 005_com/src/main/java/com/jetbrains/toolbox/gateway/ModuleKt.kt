package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.koin.applicationsRefreshStep
import com.jetbrains.toolbox.gateway.impl.DialogServiceImpl
import com.jetbrains.toolbox.gateway.impl.ToolCounterpartManagerImpl
import com.jetbrains.toolbox.platform.plugins.marketplace.MarketplacePluginFetcher
import com.jetbrains.toolbox.platform.plugins.marketplace.MarketplaceProgressUtil
import com.jetbrains.toolbox.gateway.pluginManagement.PluginManagerImpl
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val coreGatewayModule = module {
    // Registered as a ProtocolHandler, qualified by the handler's own type
    single<ProtocolHandler>(TypeQualifier(GatewayEnableProtocolHandler::class)) { GatewayEnableProtocolHandler(get()) }
}

val gatewayModule = module {
    // Needs definitions qualified "fleetToolManager" and "ideaToolManager"; the dummy module
    // repeats this same definition.
    single<ToolCounterpartManager> {
        ToolCounterpartManagerImpl(
            get(named("fleetToolManager")),
            get(named("ideaToolManager")),
        )
    }
    // The fetcher and progress helper are built here for this manager alone, so they are separate
    // objects from the MarketplacePluginFetcher singleton declared below.
    single {
        val progressUtil = MarketplaceProgressUtil()
        val fetcher = MarketplacePluginFetcher(get(), get(), get(), get())
        PluginManagerImpl(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(named("plugin-api-classloader")),
            fetcher,
            progressUtil,
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }
    // Resolves the PluginManagerImpl singleton above, which is registered under its concrete type,
    // so this lookup finds it.
    applicationsRefreshStep { get<PluginManagerImpl>() }
    singleOf(::MarketplacePluginFetcher)
    single<DevEnvironmentManager> { DevEnvironmentManagerImpl(get(), get()) }
    // The second argument is looked up by the name "pluginDataDirectory".
    single<PluginDataDirectoryProvider> { PluginDataDirectoryProviderImpl(get(), get(named("pluginDataDirectory"))) }
    single<PluginsSettingsProvider> { PluginsSettingsProviderImpl(get(), get(), get()) }
    single<PluginSecretStoreProvider> { PluginSecretStoreProviderImpl(get()) }
    single<DialogService> { DialogServiceImpl(get(), get()) }
}

val dummyGatewayModule = module {
    singleOf(::GatewayUiDialogsHandler)
    singleOf(::EnvironmentLogsDummyWriter)
    singleOf(::DummyServiceProxy)
    single<ToolCounterpartManager> {
        ToolCounterpartManagerImpl(
            get(named("fleetToolManager")),
            get(named("ideaToolManager")),
        )
    }
    singleOf(::DialogServiceImpl) bind DialogService::class
    // One CoroutinesManager instance is returned whether it is requested as CoroutinesManager,
    // CoroutinesBindingManager or ProcessController.
    singleOf(::CoroutinesManager) bind CoroutinesBindingManager::class bind ProcessController::class
    singleOf(::ServiceRecorderImpl)
    single<LocalEnvironmentsProvider> { DummyLocalEnvironmentProvider() }
}
