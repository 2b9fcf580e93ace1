/*
 * Builds the core Koin dependency graph from two modules. The private lazy module holds
 * constructor-built singletons, and the public eager module adds five singletons that start at
 * launch. coreModule joins them, so creating an eager singleton at startup also creates the lazy
 * dependencies it resolves. Several eager singletons share the graph's CoroutineScope and one
 * ApplicationsManager instance.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.managers.RestartDuringUpdateDisabler
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.subscriptions.AutoUpdateToolsAppSettingSubscription
import kotlinx.coroutines.CoroutineScope
import name.kropp.kotlinx.gettext.I18n
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

// Singletons that are instantiated as soon as Koin starts.
val eagerCoreModule = module(createdAtStart = false) {
    // Overrides the module's createdAtStart=false, so this instance is built when Koin starts and
    // its dependencies are resolved then.
    single(createdAtStart = true) {
        ApplicationManagerImpl(
            get<StorageManager>(),
            get<BackgroundTaskScheduler>(),
            get<AccountManager>(),
            get<ApplicationsRefresher>(),
            get<CoroutineScope>()
        )
    }

    single(createdAtStart = true) {
        AutoUpdateToolsAppSettingSubscription(
            get<SettingsManager>().settings,
            get<ToolManager>()
        )
    }
    single(createdAtStart = true) {
        UpdatesAvailableNotifier(
            get<ApplicationsRefresher>(),
            get<ToolManager>(),
            get<Notifications>(),
            get<I18n>(),
            get<CoroutineScope>()
        )
    }
    single(createdAtStart = true) {
        RestartDuringUpdateDisabler(
            get<ToolManager>(),
            get<AppRestartInhibitor>(),
            get<CoroutineScope>()
        )
    }
    single(createdAtStart = true) {
        // Receives I18nManager's state holder, whereas UpdatesAvailableNotifier receives the
        // resolved I18n.
        ApplicationsRefreshErrorPresenter(
            get<ApplicationsRefresher>(),
            get<SettingsManager>(),
            get<SnackbarManager>(),
            get<I18nManager>().state,
            get<CoroutineScope>()
        )
    }
}

/**
 * Both modules are needed together, since the eager singletons resolve types defined only in
 * lazyCoreModule.
 */
fun coreModule(): Module = module {
    includes(lazyCoreModule)
    includes(eagerCoreModule)
}

private val lazyCoreModule = module(createdAtStart = false) {
    // singleOf resolves each constructor parameter with get(), so every parameter type must also
    // be registered in this graph.
    singleOf(::App)
    singleOf(::DbusQueryServer)
    singleOf(::AccountManager)
    singleOf(::RepoConfigurator)
    singleOf(::I18nManager)
    // Reads the I18n from I18nManager's current state once, at first resolution. checkNotNull
    // throws IllegalStateException if that value is null, and later state changes never replace
    // this singleton.
    single<I18n> { checkNotNull(get<I18nManager>().state.value.i18n) }
    singleOf(::SettingsManager)
    singleOf(::StorageManager)
    singleOf(::Telemetry)
    singleOf(::MessageHandler)
    singleOf(::BlameMe)
    singleOf(::CrashReporter)
    singleOf(::DisposingManager)
    singleOf(::Notifications)
    singleOf(::SingleRunningAppChecker)
    singleOf(::LegacyPathChecker)
    singleOf(::MessageAppAutostart)

    singleOf(::ToolManager)
    singleOf(::ExternalToolManager)
    singleOf(::RemoteDialogsManager)
    singleOf(::SnackbarManager)
    singleOf(::DesktopIntegration)
    singleOf(::RemoteToolDialogs)
    singleOf(::MessagePool)
    singleOf(::SelfUpdateManager)
    singleOf(::SessionManager)
    singleOf(::LocalToolsHelper)

    singleOf(::BackgroundTaskScheduler)
    singleOf(::ProxyCheckerManager)
    singleOf(::ProxyConfigurator)
    singleOf(::CredentialsStorage)
    singleOf(::ToolboxServiceClient)
    singleOf(::WebClient)
    singleOf(::WebServer)
    single { UserNotification() }

    singleOf(::ApplicationsManager)
    singleOf(::ApplicationPreferencesService)
    // Both interfaces resolve to the same ApplicationsManager singleton.
    single<AppRestartInhibitor> { get<ApplicationsManager>() }
    single<ApplicationsRefresher> { get<ApplicationsManager>() }
}
