/*
 * Registers the enterprise services with Koin dependency injection and combines them into the
 * public enterpriseModule. Each constructor argument is resolved by type through get(), so its
 * type must be registered in this or another loaded module. Most services are singletons built on
 * first request. EnterpriseOnJoinSetup is instead built when Koin starts, together with any
 * singletons it needs.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProviderImpl
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.dsl.bind
import org.koin.dsl.module

private val enterpriseSerializersModule = module {
    // A factory builds a new registrar on each lookup, and bind also lets it be looked up as
    // ExtensionRegistrar.
    factory { EnterpriseExtensionRegistrar() } bind ExtensionRegistrar::class
}

private val lazyEnterpriseModule = module {
    includes(enterpriseSerializersModule)
    single<EnterpriseConfigManager> {
        EnterpriseConfigManagerImpl(
            get(),
            coroutineContext = get()
        )
    }
    single<EnterpriseIntelliJAuthManager> {
        EnterpriseIntelliJAuthManagerImpl(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
    // bind makes this one singleton resolvable both as EnterpriseToolConfigurator and as
    // ToolConfigurator.
    single<EnterpriseToolConfigurator> {
        EnterpriseToolConfiguratorImpl(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    } bind ToolConfigurator::class
    single<EnterpriseResetSettingsHandler> {
        EnterpriseResetSettingsHandler(get(), get())
    } bind ResetToolSettingsHandler::class
    single<EnterpriseVmOptionsManager> { EnterpriseVmOptionsManager(get()) }
    single<EnterpriseDisabledPluginsManager> {
        EnterpriseDisabledPluginsManagerImpl(get())
    }
    single<EnterpriseUpdatePluginManager> {
        EnterpriseUpdatePluginManager(
            get(),
            get<AvailableToolProvider>().state,
            get(),
            get()
        )
    }
    single<EnterpriseNotificationManager> { EnterpriseNotificationManager(get()) }
    single<EnterpriseToolOptionsProvider> { EnterpriseToolOptionsProviderImpl() }
}

private val eagerEnterpriseModule = module {
    // createdAtStart builds this singleton when Koin starts, so a dependency missing here fails at
    // startup instead of on first use.
    single<EnterpriseOnJoinSetup> (createdAtStart = true) {
        EnterpriseOnJoinSetup(
            get(),
            get(),
            get(),
            get()
        )
    }
}

val enterpriseModule = module {
    includes(lazyEnterpriseModule)
    includes(eagerEnterpriseModule)
}
