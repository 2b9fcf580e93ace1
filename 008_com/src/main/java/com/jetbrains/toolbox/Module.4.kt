/*
 * Registers the application's core services as Koin singletons, so each is built on its first
 * request and then shared. The private `Scope` extension functions are definitions for services
 * that need custom construction, and `lazyCoreModule` registers them beside `singleOf` constructor
 * references. Every dependency is resolved from the container by type through `get()` or
 * `getAll()`, so the order of declarations in the module does not matter. Several services share
 * the same instances, such as the `state` of `AvailableToolProvider` and the `FileSystem`, `Clock`
 * and `ChannelStateWorker` bindings declared here.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.io.FileWatcher
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolStatusManager
import com.jetbrains.toolbox.managers.ApplyingConfiguratorStateWorker
import com.jetbrains.toolbox.managers.LazyToolManagerProvider
import com.jetbrains.toolbox.managers.LocalToolStatusManager
import com.jetbrains.toolbox.managers.NoOpToolStatusManager
import com.jetbrains.toolbox.managers.ResettingSettingsStateWorker
import com.jetbrains.toolbox.managers.ToolManagerImpl
import com.jetbrains.toolbox.managers.UninstallStateWorker
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManagerImpl
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.model.IntelliJStatusManager
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import kotlinx.datetime.Clock
import okio.FileSystem
import org.koin.core.module.dsl.singleOf
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module

private fun Scope.applyingConfiguratorStateWorker(parameters: ParametersHolder): ApplyingConfiguratorStateWorker =
    ApplyingConfiguratorStateWorker()

/**
 * `getAll` gathers every registered `ResetToolSettingsHandler` in the container; with none
 * registered, the worker gets an empty list.
 */
private fun Scope.resettingSettingsStateWorker(parameters: ParametersHolder): ResettingSettingsStateWorker =
    ResettingSettingsStateWorker(getAll<ResetToolSettingsHandler>())

private fun Scope.uninstallStateWorker(parameters: ParametersHolder): UninstallStateWorker =
    UninstallStateWorker(getAll<ToolUninstallHandler>(), get())

/**
 * The `NoOpChannelStateWorker` bound to `ChannelStateWorker` in this module is always among the
 * workers collected here, so the list is not empty while this module is loaded.
 */
private fun Scope.channelStateWorkers(parameters: ParametersHolder): ChannelStateWorkers =
    ChannelStateWorkers(getAll<ChannelStateWorker>())

private fun Scope.systemInfoProvider(parameters: ParametersHolder): SystemInfoProvider = SystemInfoProviderImpl()

private fun Scope.changeOptionsCalculator(parameters: ParametersHolder): ChangeOptionsCalculator {
    // Takes the `state` of the shared `AvailableToolProvider` singleton, so this calculator and
    // `ToolManagerImpl` read the same state object.
    return ChangeOptionsCalculator(
        state = get<AvailableToolProvider>().state,
        environmentDescriptionProvider = get(),
        clock = get(),
        fileSystem = get()
    )
}

/**
 * The gateway flag is read once, when the singleton is first built, so the choice is fixed for the
 * container's lifetime. If `internal.gateway` is true, a `LocalToolStatusManager` is created;
 * otherwise the no-op manager is used, and later changes to the setting do not replace it.
 */
private fun Scope.toolStatusManager(parameters: ParametersHolder): ToolStatusManager {
    val settingsManager: SettingsManager = get()
    val selfSettings = settingsManager.settings.value
    val isGatewayEnabled = selfSettings.internal.gateway
    return if (isGatewayEnabled) {
        LocalToolStatusManager(get<IntelliJStatusManager>(), get())
    } else {
        NoOpToolStatusManager()
    }
}

/**
 * Every argument is resolved by type from the container. `availableTools` is the `state` of
 * `AvailableToolProvider`, not the provider itself, and `channelStateWorkers` is the aggregate
 * built by `channelStateWorkers` above.
 */
private fun Scope.toolManager(parameters: ParametersHolder): ToolManager {
    return ToolManagerImpl(
        settingsManager = get(),
        uninstaller = get(),
        localToolPathManager = get(),
        localToolProvider = get(),
        availableTools = get<AvailableToolProvider>().state,
        licenseAgreementManager = get(),
        fileSystem = get(),
        channelFileHelper = get(),
        toolInstanceHelper = get(),
        channelStateWorkers = get(),
        os = get(),
        clock = get(),
        applicationsRefresher = get(),
        coroutineScope = get(),
        environmentDescriptionProvider = get<EnvironmentDescriptorProvider>(),
    )
}

private fun Scope.themeManager(parameters: ParametersHolder): ThemeManager {
    return ThemeManagerImpl(get(), get())
}

private fun Scope.fileSystemWatcher(parameters: ParametersHolder): FileSystemWatcher {
    return FileWatcher()
}

private fun Scope.appRestartInhibitor(parameters: ParametersHolder): AppRestartInhibitor {
    return AppRestartInhibitorImpl()
}

/**
 * Returns `LazyToolManagerProvider` itself as a value rather than a new instance, so every request
 * yields that same object.
 */
private fun Scope.lazyToolManagerProvider(parameters: ParametersHolder): LazyToolManagerProvider {
    return LazyToolManagerProvider
}

val lazyCoreModule = module {
    // `single(definition = ::f)` accepts these functions because they match Koin's
    // `Scope.(ParametersHolder) -> T` definition shape; none of them reads `parameters`.
    single(definition = ::changeOptionsCalculator)
    single(definition = ::systemInfoProvider)
    single(definition = ::applyingConfiguratorStateWorker)
    single(definition = ::resettingSettingsStateWorker)
    single(definition = ::uninstallStateWorker)
    // `singleOf` fills each constructor parameter with `get()` by type, and `bind` also exposes
    // the instance under the interface, so requests for either type share one instance.
    singleOf(::LoaderHelperImpl) bind LoaderHelper::class
    singleOf(::ToolStateMachineFactoryImpl).bind<ToolStateMachineFactory>()
    single(definition = ::lazyToolManagerProvider)
    singleOf(::ToolArchiveUnpacker).bind<ToolArchiveUnpacker>()
    singleOf(::HexFileHashCalculator).bind<FileHashCalculator>()
    singleOf(::ToolInstanceHelperImpl).bind<ToolInstanceHelper>()
    single(definition = ::fileSystemWatcher)
    singleOf(::BundledPluginsDownloader).bind<BundledPluginsDownloader>()
    singleOf(::PersistentCacheImpl).bind<PersistentCache>()
    single(definition = ::channelStateWorkers)
    // This service receives `Clock.System` directly instead of the `Clock` binding to
    // `SystemClock` declared below; its other arguments are resolved by type.
    single { HttpResource(get(), Clock.System, get(), get(), get(), get()) }
    singleOf(::ProgressRegistry).bind<ProgressRegistry>()
    singleOf(::ToolInstallationFactoryImpl).bind<ToolInstallationFactory>()
    singleOf(::ToolUninstallerImpl).bind<ToolUninstaller>()
    singleOf(::SingleInstanceCheckerImpl).bind<SingleInstanceChecker>()
    singleOf(::NetworkSettingsProviderImpl).bind<NetworkSettingsProvider>()
    singleOf(::ToolInstanceMutationFactoryImpl).bind<ToolInstanceMutationFactory>()
    singleOf(::LicenseAgreementManager).bind<LicenseAgreementManager>()
    singleOf(::SuggestionsProviderImpl).bind<SuggestionsProvider>()
    single(definition = ::toolStatusManager)
    single(definition = ::toolManager)
    singleOf(::LocalToolProvider).bind<LocalToolProvider>()
    single(definition = ::themeManager)
    singleOf(::AvailableToolProvider).bind<AvailableToolProvider>()
    // These are registered without `bind`, so they can only be resolved by their own class.
    singleOf(::ConnectionTester)
    singleOf(::AppSessionInhibitor)
    singleOf(::AppStartupInhibitor)
    single(definition = ::appRestartInhibitor)
    singleOf(::LocalToolPathManager).bind<LocalToolPathManager>()
    singleOf(::ImmutableDirectory)
    singleOf(::NoOpChannelStateWorker).bind<ChannelStateWorker>()
    singleOf(::SystemIconManager).bind<IconManager>()
    // `initCli` runs on the new command before it is stored, and the single instance is exposed as
    // both `CliCommand` and `CliRawArgumentsProvider`.
    single { cli().also(CliRawArgumentsProvider::initCli) }.bind<CliCommand>()
        .bind<CliRawArgumentsProvider>()
    // Any `get()` for a `Clock` parameter, such as the ones in `changeOptionsCalculator` and
    // `toolManager`, resolves to this `SystemClock`.
    singleOf(::SystemClock).bind<Clock>()
    singleOf(::Base64CodecImpl).bind<Base64Codec>()
    singleOf(::EnvironmentVariableMapCalculatorImpl).bind<EnvironmentVariableMapCalculator>()
    singleOf(::EnvironmentActionsImpl).bind<EnvironmentActions>()
    // `load()` runs once, when the provider is first requested, and the resulting info is kept for
    // the singleton's lifetime.
    single<ApplicationInfoProvider> {
        ApplicationInfoProviderImpl(
            applicationInfo = get<ApplicationInfoLoader>().load(),
        )
    }
    singleOf(::ApplicationManagerImpl).bind<ApplicationManager>()
    singleOf(::EnvironmentDescriptionProviderFactoryImpl).bind<EnvironmentDescriptorProviderFactory>()
    // This supplies the `FileSystem` that the `fileSystem = get()` arguments above resolve to.
    singleOf(::FileSystemImpl).bind<FileSystem>()
    singleOf(::OpticalFileSystem).bind<OpticalFileSystem>()
}
