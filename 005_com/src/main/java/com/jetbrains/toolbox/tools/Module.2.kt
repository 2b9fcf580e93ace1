/*
 * Registers with Koin the services that list, install, script, launch and recover tools. Most
 * definitions are singletons, so every lookup of a type gets the same instance. The generators are
 * factories, so each lookup builds a new one. Several singletons are also bound to extra
 * interfaces, so one instance answers lookups for each of those types. Every state worker is bound
 * to ToolProcessStateWorker, and the process manager collects them all. A qualified recovery Path
 * is shared by the progress-tracker factory and the recovery manager.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.fleet.FleetStatusManager
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.tools.process.workers.DiscoveringStateWorker
import com.jetbrains.toolbox.tools.process.workers.DiscoveringViaStatusStateWorker
import com.jetbrains.toolbox.tools.process.workers.ExitingStateWorker
import com.jetbrains.toolbox.tools.process.workers.LaunchingStateWorker
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTracker
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTrackerFactory
import com.jetbrains.toolbox.tools.recovery.RecoveryManager
import com.jetbrains.toolbox.tools.recovery.RecoveryManagerImpl
import okio.Path
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.core.module.dsl.withOptions
import org.koin.core.qualifier.named
import org.koin.core.qualifier.qualifier
import org.koin.dsl.bind
import org.koin.dsl.module

internal val lazyToolsModule = module {
    // === Repositories ===
    singleOf(::RepositoryMetadataProvider).withOptions { bind(ToolRepositoryProvider::class) }
    singleOf(::ToolsMetadataDownloader) withOptions { bind(ToolsMetadataDownloader::class) }
    singleOf(::RepositoriesDownloader)
    singleOf(::LocalToolsRepository)

    // === Tool Providers ===
    single {
        // The list keeps the order shown. The Fleet provider is the only entry tagged ThinClient;
        // each of the other five is tagged Full. Each get resolves a provider singleton defined
        // further down.
        ToolProviders(
            listOf(
                ToolProvider(get<LocalToolProvider>(), ToolType.Full),
                ToolProvider(get<FleetToolProvider>(), ToolType.ThinClient),
                ToolProvider(get<IntellijToolProvider>(), ToolType.Full),
                ToolProvider(get<DotNetToolProvider>(), ToolType.Full),
                ToolProvider(get<IntellijDiscoveredToolProvider>(), ToolType.Full),
                ToolProvider(get<FleetDiscoveredToolProvider>(), ToolType.Full),
            )
        )
    }

    // Koin resolves definitions only when they are requested, so these can be declared after the
    // ToolProviders block that uses them.
    singleOf(::LocalToolProvider)
    singleOf(::FleetToolProvider)
    singleOf(::IntellijToolProvider)
    singleOf(::DotNetToolProvider)

    // === Discovered Tools ===
    singleOf(::IntelliJDiscoveryStatusManager)
    singleOf(::IntellijDiscoveredToolProvider)
    singleOf(::FleetStatusManager)
    singleOf(::FleetDiscoveredToolProvider)

    // === Installed Tools ===
    singleOf(::LocalToolsInstallationDirectoryManager) withOptions {
        // Code that asks for the ToolsInstallationDirectoryManager interface receives this local
        // singleton.
        bind(ToolsInstallationDirectoryManager::class)
    }
    singleOf(::InstalledToolsRepository)
    singleOf(::CachedArchivesCleaner)

    // === Scripts Installation ===
    singleOf(::ScriptsInstallManager).withOptions {
        // All three handler interfaces resolve to one ScriptsInstallManager instance, so any state
        // it holds is shared across them.
        bind(ProductWrapperGenerationHandler::class)
        bind(ToolEntrypointGenerationHandler::class)
        bind(ToolEntrypointUpdateHandler::class)
    }
    // factoryOf creates a new generator for each injection. The updater on the next line is a
    // single, so it is shared.
    factoryOf(::ProductWrapperGenerator).withOptions { bind(ProductWrapperGenerator::class) }
    factoryOf(::ToolEntrypointGenerator).withOptions { bind(ToolEntrypointGenerator::class) }
    singleOf(::ToolEntrypointUpdater).withOptions { bind(ToolEntrypointUpdater::class) }

    // === Local Tool ===
    factory { params ->
        LocalTool(
            lastUsageTime = get(),
            tool = params[0],
            logger = get(),
            installationProgressTrackerFactory = get<InstallationProgressTracker.Factory>(),
            fileUtils = get(),
            wellKnownPaths = get(),
            settingsStore = get(),
            dispatchers = get(),
            coroutineScope = get(),
        )
    }

    // The infix bind lets code that asks for PostUninstallActions receive this same
    // PostUninstallTasks instance.
    singleOf(::PostUninstallTasks) bind PostUninstallActions::class
    singleOf(::InProgressInstallationProvider)

    // === Updates Infra ===
    single<ToolUpdateManager> {
        // Koin infers each positional get() from the constructor's parameter types. The seventh
        // argument is looked up under the qualifier named after WellKnownPaths, not as an
        // unqualified definition.
        ToolUpdateManagerImpl(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(named<WellKnownPaths>()),
            get(),
            get()
        )
    }

    single<AppUpdateInfoProvider> {
        AppUpdateInfoProvider(
            get(),
            get(),
            get(named<WellKnownPaths>())
        )
    }

    single<CommandLineAppLocatorImpl> {
        CommandLineAppLocatorImpl(
            get(named<WellKnownPaths>()),
            get(),
            get()
        )
    } withOptions {
        // One CommandLineAppLocatorImpl instance serves as the locator, the tools state manager
        // and the app instance manager.
        bind<CommandLineAppLocator>()
        bind<ToolsStateManager>()
        bind<AppInstanceManager>()
    }

    single<AppInstanceProvider> { AppInstanceProvider() }

    // === Launchers ===
    singleOf(::LaunchingStateWorker) bind ToolProcessStateWorker::class

    singleOf(::DiscoveringStateWorker) bind ToolProcessStateWorker::class

    singleOf(::DiscoveringViaStatusStateWorker) bind ToolProcessStateWorker::class

    singleOf(::ExitingStateWorker) bind ToolProcessStateWorker::class

    single<LocalToolLaunchManager> {
        LocalToolLaunchManager(
            toolLauncher = get(),
            toolProcessManager = get(),
            coroutineScope = get(),
        )
    }

    single<ToolProcessManager> {
        // getAll gathers every definition bound to ToolProcessStateWorker, which here means the
        // four workers registered above.
        ToolProcessManagerImpl(
            toolManager = get(),
            discoveryService = get(),
            intellijDiscoveryStatusManager = get(),
            intelliJStatusManager = get(),
            fleetStatusManager = get(),
            ideContextHelper = get(),
            workers = ToolProcessStateWorkers(getAll()),
            coroutineScope = get()
        )
    }

    // Provide the ToolProcessManagerProvider implementation
    single<ToolProcessManagerProvider> {
        // The get() runs on each call, not when the provider is built. This lets consumers hold
        // the provider without resolving ToolProcessManager up front. Because that manager is a
        // single, every call returns the same instance.
        object : ToolProcessManagerProvider {
            override fun getToolProcessManager(): ToolProcessManager = get()
        }
    }

    // Installation Progress Tracker
    val recoveryPath = qualifier("recoveryPathQualifier")

    // The Path is resolved as the toolbox cache location plus "recovery". It is registered under
    // recoveryPath so it stays apart from any other Path definition.
    single<Path>(recoveryPath) { get<WellKnownPaths>().toolboxCacheLocation.resolve("recovery") }

    single<InstallationProgressTracker.Factory> {
        InstallationProgressTrackerFactory(get(recoveryPath), get(), get())
    }
    // The instance is registered under its concrete type as well as RecoveryManager. As a result,
    // get<RecoveryManagerImpl>() on the channelStateWorker line returns this same singleton.
    single {
        RecoveryManagerImpl(get(recoveryPath), get(), get(), get())
    } bind RecoveryManager::class

    // Reuses the recovery manager singleton
    channelStateWorker { get<RecoveryManagerImpl>() }

    // Local Dependencies Queries
    single<IntellijToolBuildQuery> {
        // The query reads the state property of the AvailableToolProvider, which is resolved when
        // this singleton is first created.
        LocalIntellijToolBuildQuery(get<AvailableToolProvider>().state, get())
    }
}
