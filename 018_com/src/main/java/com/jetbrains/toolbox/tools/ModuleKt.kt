/*
 * Wires up tool management for Koin dependency injection. It declares how launchers, uninstallers,
 * running-status checkers, local scanners, providers, configurators, process-state workers and
 * recovery pieces are built, and which interfaces each one is bound to. Many definitions pick an
 * implementation from the injected OS.Type. Definitions that call getAll() collect every binding
 * of an interface, so adding a bind in any loaded module changes those lists. toolsModule joins a
 * module of mostly on-demand singletons with a second module whose two notifiers are built when
 * Koin starts, so they react to tool-state transitions from the beginning.
 */
@file:JvmName("ModuleKt")

package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.StorageUtils
import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.fleet.FleetDirectoriesPathResolver
import com.jetbrains.toolbox.fleet.FleetStatusManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.intellij.IntelliJSettingsUpdater
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.tools.additionalstep.PostInstallConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PostUpdateConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PreUninstallHandler
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.launcher.LinuxProcessLauncher
import com.jetbrains.toolbox.tools.launcher.LocalToolLauncher
import com.jetbrains.toolbox.tools.launcher.MacOSProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.launcher.WindowsProcessLauncher
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.logs.ToolLogCollectorImpl
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.model.UnknownExtension
import com.jetbrains.toolbox.tools.notifications.ChannelStateChangedNotifier
import com.jetbrains.toolbox.tools.notifications.UninstallFeedbackNotifier
import com.jetbrains.toolbox.tools.process.workers.DiscoveringStateWorker
import com.jetbrains.toolbox.tools.process.workers.DiscoveringViaStatusStateWorker
import com.jetbrains.toolbox.tools.process.workers.ExitingStateWorker
import com.jetbrains.toolbox.tools.process.workers.LaunchingStateWorker
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.AvailableToolProviderImpl
import com.jetbrains.toolbox.tools.provider.AvailableToolSource
import com.jetbrains.toolbox.tools.provider.AvailableToolsUpdater
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.ChannelFileHelperImpl
import com.jetbrains.toolbox.tools.provider.LinuxDesktopFileScanner
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolPathManagerImpl
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolProviderImpl
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.provider.LocalToolScannerImpl
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelper
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelperImpl
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTracker
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTrackerFactory
import com.jetbrains.toolbox.tools.recovery.RecoveryManager
import com.jetbrains.toolbox.tools.recovery.RecoveryManagerImpl
import com.jetbrains.toolbox.tools.runningStatusChecker.LinuxToolRunningStatusChecker
import com.jetbrains.toolbox.tools.runningStatusChecker.MacOsToolRunningStatusChecker
import com.jetbrains.toolbox.tools.runningStatusChecker.WindowsToolRunningStatusChecker
import com.jetbrains.toolbox.tools.uninstaller.LinuxToolUninstaller
import com.jetbrains.toolbox.tools.uninstaller.MacOsToolUninstaller
import com.jetbrains.toolbox.tools.uninstaller.WindowsToolUninstaller

import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.modules.SerializersModule

import name.kropp.kotlinx.gettext.I18n

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

import org.koin.core.error.NoBeanDefFoundException
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Uses factory rather than single, so each resolution builds a new ClientToolExtensionRegistrar.
 * The bind makes it resolvable through the ExtensionRegistrar interface as well as its own type.
 */
private val clientToolExtensionSerializersModule: Module = module {
    factory { ClientToolExtensionRegistrar() } bind ExtensionRegistrar::class
}

private val lazyToolsModule: Module = module {
    // Including the registrar module here means any consumer of toolsModule gets the registrar
    // without listing it separately.
    includes(clientToolExtensionSerializersModule)
    // The when is used as a value and has no else branch, so it must cover every OS.Type constant.
    // A new constant would need a branch here and in the other when blocks below. The macOS
    // launcher takes three dependencies, while the Windows and Linux launchers take two.
    single<ProcessLauncher> {
        when (get<OS.Type>()) {
            OS.Type.Mac -> {
                MacOSProcessLauncher(get(), get(), get())
            }

            OS.Type.Windows -> {
                WindowsProcessLauncher(get(), get())
            }

            OS.Type.Linux -> {
                LinuxProcessLauncher(get(), get())
            }
        }
    }
    single<ToolLauncher> {
        // The launcher argument resolves to the ProcessLauncher singleton declared above, so every
        // tool launch goes through the platform launcher chosen there.
        LocalToolLauncher(launcher = get(), toolManager = get(), coroutineScope = get())
    }

    single<ToolUninstaller> {
        when (get<OS.Type>()) {
            // Only the macOS uninstaller receives the Path qualified as "internalToolsDirectory".
            // The Windows and Linux uninstallers get three unqualified dependencies.
            OS.Type.Mac -> MacOsToolUninstaller(get(), get(named("internalToolsDirectory")), get(), get())
            OS.Type.Windows -> WindowsToolUninstaller(get(), get(), get())
            OS.Type.Linux -> LinuxToolUninstaller(get(), get(), get())
        }
    }
    // Delegates to the per-platform checker singletons below. Because the when resolves only the
    // branch for the current OS, the definitions for other platforms are never built through this
    // path. Those definitions throw when they are built.
    single<ToolRunningStatusChecker> {
        when (get<OS.Type>()) {
            OS.Type.Mac -> get<MacOsToolRunningStatusChecker>()
            OS.Type.Windows -> get<WindowsToolRunningStatusChecker>()
            OS.Type.Linux -> get<LinuxToolRunningStatusChecker>()
        }
    }
    // Each platform checker throws NoBeanDefFoundException when resolved on the wrong platform.
    // For example, a direct get<LinuxToolRunningStatusChecker>() on macOS fails at resolution
    // time. Loading the module does not fail.
    single { if (get<OS.Type>().isLinux()) LinuxToolRunningStatusChecker(get()) else throw NoBeanDefFoundException("Only available on Linux") }
    single {
        if (get<OS.Type>().isMac()) MacOsToolRunningStatusChecker(
            get(),
            get()
        ) else throw NoBeanDefFoundException(
            "Only available on macOS"
        )
    }
    single { if (get<OS.Type>().isWindows()) WindowsToolRunningStatusChecker() else throw NoBeanDefFoundException("Only available on Windows") }

    // This check calls the static OS.isLinux() while the module is being built, not the injected
    // OS.Type. On other platforms the scanner is never registered, so
    // getAll<LocalToolPathProvider>() will not include it there.
    if (com.jetbrains.toolbox.common.platform.OS.isLinux()) {
        single { LinuxDesktopFileScanner(fileSystem = get()) } bind LocalToolPathProvider::class
    }

    // localToolPathProviders gathers every LocalToolPathProvider binding, which on Linux includes
    // the desktop-file scanner. maxScanNumberSteps is 2 when OS.Type is Mac and 1 for Windows and
    // Linux.
    single<LocalToolPathManager> {
        LocalToolPathManagerImpl(
            localToolPathProviders = getAll(),
            settingsManager = get(),
            maxScanNumberSteps = if (get<OS.Type>() == OS.Type.Mac) 2 else 1,
            coroutineScope = get()
        )
    }
    single<LocalToolScanner> {
        // The macOS branch also passes an acceptableState filter on the entry name. "Tool.app" is
        // accepted, while "Tool" or "Tool.zip" is rejected.
        if (get<OS.Type>() == OS.Type.Mac) {
            // macOS app bundles keep their metadata under Contents/Resources
            LocalToolScannerImpl(
                fileSystem = get(),
                jsonInfoFileName = "Contents".toPath().resolve("Resources").resolve("product-info.json"),
                buildNumberFileName = "Contents".toPath().resolve("Resources").resolve("build.txt"),
                acceptableState = { it.name.endsWith(".app") }
            )
        } else {
            // No acceptableState is passed here, so the constructor's default applies. The
            // metadata files are the bare names product-info.json and build.txt instead of paths
            // under Contents/Resources.
            LocalToolScannerImpl(
                fileSystem = get(), jsonInfoFileName = "product-info.json".toPath(), buildNumberFileName = "build.txt".toPath()
            )
        }
    }
    single<LocalToolProvider> {
        LocalToolProviderImpl(scanner = get(), localToolPathManager = get())
    }

    single<LicenseAgreementManager> {
        // Takes the storage property of the shared StorageManager, so license agreement state
        // lives in the same storage other components reach through that manager.
        LicenseAgreementManagerImpl(storage = get<StorageManager>().storage)
    }

    // Both the channel directory and the channel serializers are resolved by their named
    // qualifiers. Renaming either qualifier here or at its definition breaks resolution of this
    // helper.
    single<ChannelFileHelper> {
        ChannelFileHelperImpl(
            channelDirectory = get(named("channelDirectory")),
            channelSerializers = get(named("channelSerializers")),
            fileSystem = get()
        )
    }

    single<PreinstalledChannelFileHelper> {
        PreinstalledChannelFileHelperImpl(
            preinstalledChannelDirectory = get(named("preinstalledChannelDirectory")),
            fileSystem = get()
        )
    }

    // model comes from ToolManager and model2 from the AvailableToolProvider state. Single-project
    // openings pass through a SimpleRateLimiter with a one-minute window. The bind also exposes
    // this handler as a ProtocolHandler, so it is found through that interface too.
    single<ToolManagerProtocolHandler> {
        ToolManagerProtocolHandler(
            processLauncher = get(),
            model = get<ToolManager>().model,
            model2 = get<AvailableToolProvider>().state,
            projectManager = get(),
            singleProjectOpeningRateLimiter = SimpleRateLimiter(
                window = 1.minutes
            ),
            logger = get<StatisticsManager>().logger
        )
    } bind ProtocolHandler::class

    // createdAtStart makes Koin build the image manager eagerly even though it sits in this
    // module. Its cache directory comes from the Path qualified as "imageCache".
    single<ImageManager>(createdAtStart = true) {
        ImageManagerImpl(
            fileSystem = get(),
            cacheLocation = get(named("imageCache")),
            exitTrigger = get(),
            coroutineScope = get()
        )
    }
    // sources and updaters are filled by getAll() with every AvailableToolSource and
    // AvailableToolsUpdater binding. The result is empty if none are bound.
    single<AvailableToolProvider> {
        AvailableToolProviderImpl(
            feedProvider = get(),
            sources = getAll(),
            updaters = getAll(),
            imageManager = get(),
            clock = get(),
            coroutineScope = get()
        )
    }

    // Provides UnknownExtension's serializer under the DefaultDeserializer.Extension qualifier.
    // The bind also registers it as a DeserializationStrategy, so code asking for either type with
    // that qualifier gets this serializer.
    single<KSerializer<*>>(named(DefaultDeserializer.Extension)) {
        UnknownExtension.serializer()
    } bind DeserializationStrategy::class

    // Bound as ToolRefreshHandler alongside ToolIconRefresher below, so a
    // getAll<ToolRefreshHandler>() yields both. The settings come from SettingsManager.settings.
    single<BackupDirectoryCleaner> {
        BackupDirectoryCleaner(fileSystem = get(), clock = get(), settings = get<SettingsManager>().settings)
    } bind ToolRefreshHandler::class

    single<ToolIconRefresher> {
        // tools is the same AvailableToolProvider state flow used by the protocol handler and the
        // state managers.
        ToolIconRefresher(imageManager = get(), fileSystem = get(), tools = get<AvailableToolProvider>().state)
    } bind ToolRefreshHandler::class
    // getOrNull returns null for a collector that has no definition, and listOfNotNull drops it.
    // The list may therefore hold zero, one or two collectors. The local set is Fleet plus
    // IntelliJ, and the remote set below is Fleet plus jbclient.
    single<ToolLogCollector>(named("localLogCollector")) {
        ToolLogCollectorImpl(listOfNotNull(getOrNull<ToolSpecificLogCollector>(named("fleetLogCollector")), getOrNull<ToolSpecificLogCollector>(named("intelliJLogCollector"))))
    }
    single<ToolLogCollector>(named("remoteLogCollector")) {
        ToolLogCollectorImpl(listOfNotNull(getOrNull<ToolSpecificLogCollector>(named("fleetLogCollector")), getOrNull<ToolSpecificLogCollector>(named("jbclientLogCollector"))))
    }
    // The first argument collects every binding of the constructor's first parameter type. Both
    // this configurator and PostUpdateConfigurator are also bound as ToolConfigurator, so
    // getAll<ToolConfigurator>() returns both of them.
    single<PostInstallConfigurator> {
        PostInstallConfigurator(
            getAll(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    } bind ToolConfigurator::class
    single<PostUpdateConfigurator> {
        PostUpdateConfigurator(
            getAll(),
            get(),
            get(),
            get(),
            get()
        )
    } bind ToolConfigurator::class
    // Bound as ToolUninstallHandler, so it is reachable through that interface as well as by its
    // own type.
    single<PreUninstallHandler> {
        PreUninstallHandler(
            getAll(),
            get(),
            get(),
            get(),
            get()
        )
    } bind ToolUninstallHandler::class

    // binds registers the single instance under both ToolStateManager and LocalToolStateManager.
    // Either lookup returns the same object, not two copies.
    single<LocalToolStateManager> {
        LocalToolStateManager(
            get<AvailableToolProvider>().state,
            get<ToolManager>(),
            get<SettingsManager>(),
            get<StorageManager>(),
            get<DownloadManager>(),
            get<EnvironmentDescriptorProvider>(),
            get<StorageUtils>(),
            get<Clock>()
        )
    }.binds(arrayOf(ToolStateManager::class, LocalToolStateManager::class))

    single<VSCodePaths> { VSCodePathsImpl() }

    single<LocalToolSettingsManager> {
        // Bound as ToolSettingsManager below. Every dependency is resolved by explicit type, so
        // its constructor order must match these eleven arguments.
        LocalToolSettingsManager(
            get<AvailableToolProvider>().state,
            get<ToolManager>(),
            get<IntelliJSplitModeHelper>(),
            get<LockedSettingsProvider>(),
            get<OSIntegrationManager>(),
            get<VmOptionsSynchronizer>(),
            get<IntelliJSettingsUpdater>(),
            get<IntellijDirectoriesPathResolver>(),
            get<FleetDirectoriesPathResolver>(),
            get<VSCodePaths>(),
            get<FileSystem>()
        )
    } bind ToolSettingsManager::class

    single<LocalToolLaunchManager> {
        // Bound as ToolLaunchManager, so callers of that interface get this one shared instance.
        LocalToolLaunchManager(launcher = get(), processManager = get(), coroutineScope = get())
    } bind ToolLaunchManager::class

    // Each of the four state workers is bound as ToolProcessStateWorker. ToolProcessManagerImpl
    // wraps getAll() of that interface in ToolProcessStateWorkers, so a new worker is only picked
    // up if it carries the same bind.
    single<LaunchingStateWorker> { LaunchingStateWorker(toolManager = get(), processLauncher = get()) } bind ToolProcessStateWorker::class
    single<DiscoveringStateWorker> {
        DiscoveringStateWorker(
            toolManager = get(),
            processLauncher = get(),
            toolPathManager = get()
        )
    } bind ToolProcessStateWorker::class
    single<DiscoveringViaStatusStateWorker> { DiscoveringViaStatusStateWorker(processLauncher = get()) } bind ToolProcessStateWorker::class
    single<ExitingStateWorker> {
        ExitingStateWorker(
            toolManager = get(),
            nativeIntelliJDiscoveryStatusManager = get(),
            deltaIntelliJStatusManager = get(),
            fleetStatusManager = get(),
            processLauncher = get()
        )
    } bind ToolProcessStateWorker::class
    single<LaunchRestrictionManager> { LaunchRestrictionManagerImpl() }
    single<ToolProcessManager> {
        // The IntelliJ and Fleet status managers passed here are also given to ExitingStateWorker.
        // Both therefore share the same singletons.
        ToolProcessManagerImpl(
            toolManager = get(),
            discoveryService = get(),
            nativeIntelliJDiscoveryStatusManager = get(),
            deltaIntelliJStatusManager = get(),
            fleetStatusManager = get(),
            intelliJSplitModeHelper = get(),
            toolProcessStateWorkers = ToolProcessStateWorkers(getAll()),
            coroutineScope = get()
        )
    }

    // A single qualifier value is reused by the Path definition and its two consumers, so they
    // cannot drift apart through mismatched strings.
    val recoveryPath = named("recovery")
    single<Path>(recoveryPath) {
        // The recovery directory is the "recovery" child of the toolbox cache location from
        // WellKnownPaths.
        get<WellKnownPaths>().toolboxCacheLocation.resolve("recovery")
    }
    single<InstallationProgressTracker.Factory> {
        InstallationProgressTrackerFactory(
            recoveryDirectory = get(recoveryPath),
            fileSystem = get()
        )
    }
    // One RecoveryManagerImpl instance is exposed both as a ChannelStateWorker and as a
    // RecoveryManager. It shares the recovery directory with the progress tracker factory above.
    single<RecoveryManagerImpl> {
        RecoveryManagerImpl(recoveryDirectory = get(recoveryPath), fileSystem = get(), fileUtils = get(), clock = get())
    }.binds(arrayOf(ChannelStateWorker::class, RecoveryManager::class))
}

/**
 * Both notifiers use createdAtStart. They are built when Koin starts and begin consuming
 * ToolManager.transitions immediately, rather than waiting for the first request for them.
 */
private val eagerToolsModule: Module = module {
    single<ChannelStateChangedNotifier>(createdAtStart = true) {
        ChannelStateChangedNotifier(
            toolStates = get<ToolManager>().transitions,
            notifications = get<Notifications>(),
            i18n = get<I18n>(),
            appRestartInhibitor = get<AppRestartInhibitor>(),
            coroutineScope = get()
        )
    }

    single<UninstallFeedbackNotifier>(createdAtStart = true) {
        // Besides the transitions, it reads the ToolManager model and the available tools state.
        // It can then reach the URL handler and the snackbar manager.
        UninstallFeedbackNotifier(
            toolStates = get<ToolManager>().transitions,
            model = get<ToolManager>().model,
            availableTools = get<AvailableToolProvider>().state,
            urlHandler = get(),
            snackbarManager = get(),
            coroutineScope = get()
        )
    }
}

/**
 * The public entry point: loading toolsModule brings in the registrar module, the on-demand
 * definitions and the eager notifiers together.
 */
val toolsModule: Module = module {
    includes(lazyToolsModule)
    includes(eagerToolsModule)
}
