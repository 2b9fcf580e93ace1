/*
 * Declares the Koin modules that wire the core services of the application. Definitions in the
 * lazy module are built on their first lookup, while the eager module forces its listeners and
 * managers into existence at startup. coreModule joins both modules. Each of the two status
 * modules binds its own implementation to ToolStatusManager, so the caller chooses between them.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.managers.LazyToolManagerProvider
import com.jetbrains.toolbox.managers.RestartDuringUpdateDisabler
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.subscriptions.AutoUpdateToolsAppSettingSubscription
import com.jetbrains.toolbox.tools.LocalToolStatusManager
import com.jetbrains.toolbox.tools.NoOpToolStatusManager
import com.jetbrains.toolbox.tools.ToolStatusManager
import name.kropp.kotlinx.gettext.I18n
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

private val lazyCoreModule = module {
    single<ToolManagerProvider> {
        LazyToolManagerProvider(get())
    }
    single<PluginManager> {
        PluginManagerImpl(get(), get(), get(), get(), get(), get(), get(), get(), get(), get())
    }
    single<TelemetryConfigurer> {
        // The I18n lookups sit inside the lambdas, so I18n is resolved on each translation call
        // rather than when the configurer is built.
        TelemetryConfigurerImpl(
            I18NStringProvider({ s -> get<I18n>().t(s) }, { s -> get<I18n>().t(i18n(s), i18n(s, 2)) }))
    }
}

// Every definition here is instantiated as soon as Koin starts.
private val eagerCoreModule: Module = module {
    single<LazyToolManagerProvider.Initializer>(createdAtStart = true) {
        LazyToolManagerProvider.Initializer(get())
    }
    single<ApplicationManager>(createdAtStart = true) {
        ApplicationManagerImpl(get(), get(), get(), get(), get())
    }
    single<AutoUpdateToolsAppSettingSubscription>(createdAtStart = true) {
        // Only the settings object is passed, so SettingsManager must be resolvable when Koin
        // starts.
        AutoUpdateToolsAppSettingSubscription(get<SettingsManager>().settings, get())
    }
    single<UpdatesAvailableNotifier>(createdAtStart = true) {
        UpdatesAvailableNotifier(get(), get(), get(), get(), get())
    }
    single<RestartDuringUpdateDisabler>(createdAtStart = true) {
        RestartDuringUpdateDisabler(get(), get(), get())
    }
}

val coreModule = module {
    includes(lazyCoreModule)
    includes(eagerCoreModule)
}

val coreModuleWithGatewayIntegration = module {
    // getAll() injects every registered instance of the inferred type, not a single one.
    single<LocalToolStatusManager> { LocalToolStatusManager(getAll(), get()) } bind ToolStatusManager::class
}

val coreModuleWithoutGatewayIntegration = module {
    single<NoOpToolStatusManager> { NoOpToolStatusManager() } bind ToolStatusManager::class
}
