/*
 * Wires the tool-management layer into a Koin container: launching, uninstalling, running-status
 * checks, scanning of local installs, protocol handling and the state, settings, launch and
 * process managers. Platform-specific beans are picked when they are resolved, by reading the
 * `OS.Type` bean from the container. Several beans are also bound to a shared interface such as
 * `ToolRefreshHandler`, `ToolConfigurator`, `ToolUninstallHandler`, `ToolProcessStateWorker` or
 * `ProtocolHandler`, so consumers can gather them with `getAll`. The notifiers that react to
 * `ToolManager` transitions sit in a separate module and are built at startup.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.fleet.FleetDirectoriesPathResolver
import com.jetbrains.toolbox.fleet.FleetStatusManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.intellij.IntelliJSettingsUpdater
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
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
import com.jetbrains.toolbox.tools.runningStatusChecker.LinuxToolRunningStatusChecker
import com.jetbrains.toolbox.tools.runningStatusChecker.MacOsToolRunningStatusChecker
import com.jetbrains.toolbox.tools.runningStatusChecker.WindowsToolRunningStatusChecker
import com.jetbrains.toolbox.tools.uninstaller.LinuxToolUninstaller
import com.jetbrains.toolbox.tools.uninstaller.MacOsToolUninstaller
import com.jetbrains.toolbox.tools.uninstaller.WindowsToolUninstaller
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.DeserializationStrategy
import okio.Path.Companion.toPath
import org.koin.core.error.NoDefinitionFoundException as NoBeanDefFoundException
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Definitions here are built on first request, except `ImageManager`, which sets `createdAtStart`;
 * every `single` yields one shared instance per container.
 */
private val lazyToolsModule = module {
  single<ProcessLauncher> {
    // The `when` covers all three `OS.Type` values, so adding a platform makes this fail to
    // compile until a launcher is chosen for it; the macOS launcher takes one dependency more than
    // the others.
    when (get<OS.Type>()) {
      OS.Type.Windows -> WindowsProcessLauncher(get(), get())
      OS.Type.Linux -> LinuxProcessLauncher(get(), get())
      OS.Type.Mac -> MacOSProcessLauncher(get(), get(), get())
    }
  }

  single<ToolLauncher> {
    LocalToolLauncher(
      get<ProcessLauncher>(),
      get<ToolManager>(),
      get()
    )
  }

  single<ToolUninstaller> {
    when (get<OS.Type>()) {
      OS.Type.Windows -> WindowsToolUninstaller(get(), get(), get())
      OS.Type.Linux -> LinuxToolUninstaller(get(), get(), get())
      // On macOS the second argument is the bean qualified as "internalToolsDirectory", not an
      // unqualified one.
      OS.Type.Mac -> MacOsToolUninstaller(get(), get(named("internalToolsDirectory")), get(), get())
    }
  }

  // Delegates to the per-OS checker beans below, resolving only the one matching the current
  // `OS.Type`, so the guards in the other two are not reached through this path.
  single<ToolRunningStatusChecker> {
    when (get<OS.Type>()) {
      OS.Type.Windows -> get<WindowsToolRunningStatusChecker>()
      OS.Type.Linux -> get<LinuxToolRunningStatusChecker>()
      OS.Type.Mac -> get<MacOsToolRunningStatusChecker>()
    }
  }

  single<LinuxToolRunningStatusChecker> {
    // A direct request on the wrong platform throws Koin's no-definition error, so it fails as if
    // the bean were not registered instead of building a checker for the wrong OS.
    if (!get<OS.Type>().isLinux) {
      throw NoBeanDefFoundException("Only available on Linux")
    }
    LinuxToolRunningStatusChecker(get())
  }

  single<MacOsToolRunningStatusChecker> {
    if (!get<OS.Type>().isMac) {
      throw NoBeanDefFoundException("Only available on macOS")
    }
    MacOsToolRunningStatusChecker(get(), get())
  }

  single<WindowsToolRunningStatusChecker> {
    if (!get<OS.Type>().isWindows) {
      throw NoBeanDefFoundException("Only available on Windows")
    }
    WindowsToolRunningStatusChecker()
  }

  // This check runs once, when the module is built, and uses `OS.isLinux` rather than the
  // `OS.Type` bean; off Linux the scanner is never registered and so is absent from the
  // `getAll<LocalToolPathProvider>()` list below.
  if (OS.isLinux) {
    single<LinuxDesktopFileScanner> {
      LinuxDesktopFileScanner(get())
    } bind LocalToolPathProvider::class
  }

  single<LocalToolPathManager> {
    // The third argument is 2 on macOS and 1 on Windows and Linux; `scope` is the coroutine scope
    // bean shared with other managers.
    LocalToolPathManagerImpl(getAll<LocalToolPathProvider>(), get(), if (get<OS.Type>() == OS.Type.Mac) 2 else 1, scope = get())
  }

  single<LocalToolScanner> {
    // On macOS the info files are resolved inside the bundle, e.g.
    // `IDE.app/Contents/Resources/product-info.json` with `build.txt` beside it as the
    // alternative, and only directories whose name ends in ".app" pass `isApiCompatible`.
    if (get<OS.Type>() == OS.Type.Mac) {
      LocalToolScannerImpl(
        get(),
        infoFilePath = "Contents".toPath().resolve("Resources").resolve("product-info.json"),
        infoFileAlternativePath = "Contents".toPath().resolve("Resources").resolve("build.txt"),
        isApiCompatible = { it.name.endsWith(".app") }
      )
    } else {
      // Elsewhere both files are looked for directly under the install directory and the scanner's
      // default compatibility check applies.
      LocalToolScannerImpl(
        get(),
        infoFilePath = "product-info.json".toPath(),
        infoFileAlternativePath = "build.txt".toPath(),
      )
    }
  }

  single<LocalToolProvider> {
    LocalToolProviderImpl(get<LocalToolScanner>(), get())
  }

  single<LicenseAgreementManager> {
    LicenseAgreementManagerImpl(get<StorageManager>().storage)
  }

  single<ChannelFileHelper> {
    ChannelFileHelperImpl(get(named("channelDirectory")), get(named("channelSerializers")), get())
  }

  // The handler gets its own rate limiter with a one-minute period, and the `bind` adds it to the
  // beans resolved as `ProtocolHandler`.
  single<ToolManagerProtocolHandler> {
    ToolManagerProtocolHandler(
      processLauncher = get(),
      toolManagerModel = get<ToolManager>().model,
      localToolProviderState = get<AvailableToolProvider>().state,
      projectManager = get(),
      rateLimiter = SimpleRateLimiter(period = 1.toDuration(DurationUnit.MINUTES)),
      logger = get<StatisticsManager>().logger
    )
  } bind ProtocolHandler::class

  // Built eagerly when Koin starts, even though it sits in the lazy module; the image cache
  // location comes from the "imageCache" qualified bean.
  single<ImageManager>(createdAtStart = true) {
    ImageManagerImpl(get(), get(named("imageCache")), get(), get())
  }

  single<AvailableToolProvider> {
    AvailableToolProviderImpl(get(), getAll(), getAll(), get(), get(), get())
  }

  // The serializer for `UnknownExtension` is stored under the `DefaultDeserializer.Extension`
  // qualifier and is also visible as a `DeserializationStrategy`.
  single(named(DefaultDeserializer.Extension)) {
    UnknownExtension.serializer()
  } bind DeserializationStrategy::class

  // This cleaner and `ToolIconRefresher` below are both bound to `ToolRefreshHandler`, so a
  // `getAll<ToolRefreshHandler>()` returns both.
  single {
    BackupDirectoryCleaner(
      fileSystem = get(),
      clock = get(),
      settings = get<SettingsManager>().settings
    )
  } bind ToolRefreshHandler::class

  single {
    ToolIconRefresher(
      imageManager = get(),
      fileSystem = get(),
      availableToolState = get<AvailableToolProvider>().state
    )
  } bind ToolRefreshHandler::class

  // Each collector wraps whichever named log collectors exist; `listOfNotNull` drops missing ones,
  // so with none registered the collector receives an empty list.
  single<ToolLogCollector>(qualifier = named("localLogCollector")) {
    ToolLogCollectorImpl(
      listOfNotNull(
        getOrNull(named("fleetLogCollector")),
        getOrNull(named("intelliJLogCollector")),
      )
    )
  }

  // Differs from the local collector only in using the "jbclientLogCollector" bean in place of the
  // IntelliJ one.
  single<ToolLogCollector>(qualifier = named("remoteLogCollector")) {
    ToolLogCollectorImpl(
      listOfNotNull(
        getOrNull(named("fleetLogCollector")),
        getOrNull(named("jbclientLogCollector")),
      )
    )
  }

  // Unlike the update configurator below, the post-install step also receives
  // `toolCleanupManager`; both are bound to `ToolConfigurator`.
  single {
    PostInstallConfigurator(
      installStepAdjusters = getAll(),
      processLauncher = get(),
      toolCleanupManager = get(),
      fileSystem = get(),
      fileUtils = get(),
      intellijDirectoryPathResolver = get()
    )
  } bind ToolConfigurator::class

  single {
    PostUpdateConfigurator(
      installStepAdjusters = getAll(),
      processLauncher = get(),
      fileSystem = get(),
      fileUtils = get(),
      intellijDirectoryPathResolver = get()
    )
  } bind ToolConfigurator::class

  // The same step adjusters are injected here, but the bean is bound to `ToolUninstallHandler`
  // rather than `ToolConfigurator`.
  single {
    PreUninstallHandler(
      installStepAdjusters = getAll(),
      processLauncher = get(),
      fileSystem = get(),
      fileUtils = get(),
      intellijDirectoryPathResolver = get()
    )
  } bind ToolUninstallHandler::class

  // The state, settings and launch managers each read the shared `AvailableToolProvider.state` or
  // `ToolManager` singletons, so they see the same tool model.
  single {
    LocalToolStateManager(
      availableState = get<AvailableToolProvider>().state,
      toolManager = get<ToolManager>(),
      settingsManager = get<SettingsManager>(),
      storageManager = get<StorageManager>(),
      downloadManager = get(),
      fileUtilsService = get(),
      clock = get()
    )
  } bind ToolStateManager::class

  single {
    LocalToolSettingsManager(
      availableState = get<AvailableToolProvider>().state,
      toolManager = get<ToolManager>(),
      splitModeHelper = get<IntelliJSplitModeHelper>(),
      lockedSettingsProvider = get<LockedSettingsProvider>(),
      osIntegrationManager = get<OSIntegrationManager>(),
      vmOptionsSynchronizer = get<VmOptionsSynchronizer>(),
      intellij10SettingsUpdater = get<IntelliJSettingsUpdater>(),
      intellijDirectoriesPathResolver = get<IntellijDirectoriesPathResolver>(),
      fleetDirectoriesPathResolver = get<FleetDirectoriesPathResolver>(),
      fileSystem = get()
    )
  } bind ToolSettingsManager::class

  single {
    LocalToolLaunchManager(
      toolManager = get(),
      localToolLauncher = get(),
      toolProcessManager = get(),
      intellijSplitModeHelper = get(),
      scope = get()
    )
  } bind ToolLaunchManager::class

  // Each worker is bound to `ToolProcessStateWorker` and collected by `getAll` into
  // `ToolProcessStateWorkers` for the process manager below; adding a worker only needs another
  // binding here.
  single {
    LaunchingStateWorker(get<ToolManager>(), get<ProcessLauncher>())
  } bind ToolProcessStateWorker::class

  single {
    DiscoveringStateWorker(get<ToolManager>(), get<ProcessLauncher>(), get<LocalToolProvider>())
  } bind ToolProcessStateWorker::class

  single {
    DiscoveringViaStatusStateWorker(get<ProcessLauncher>())
  } bind ToolProcessStateWorker::class

  single {
    ExitingStateWorker(
      toolManager = get<ToolManager>(),
      intellijDiscoveryStatusManager = get<IntelliJDiscoveryStatusManager>(),
      intellijStatusManager = get<IntelliJStatusManager>(),
      fleetStatusManager = get<FleetStatusManager>(),
      processLauncher = get<ProcessLauncher>()
    )
  } bind ToolProcessStateWorker::class

  // The worker list is resolved when the process manager is first requested, so workers must be
  // registered in this container by then.
  single<ToolProcessManager> {
    ToolProcessManagerImpl(
      toolManager = get<ToolManager>(),
      discoveryService = get<DiscoveryService>(),
      intellijDiscoveryStatusManager = get<IntelliJDiscoveryStatusManager>(),
      intellijStatusManager = get<IntelliJStatusManager>(),
      fleetStatusManager = get<FleetStatusManager>(),
      intelliJSplitModeHelper = get<IntelliJSplitModeHelper>(),
      workers = ToolProcessStateWorkers(getAll<ToolProcessStateWorker>()),
      scope = get()
    )
  }
}

/**
 * These notifiers are created at startup rather than on demand, since their job is to react to
 * `ToolManager.transitions` from the start.
 */
private val eagerToolsModule = module {
  single<ChannelStateChangedNotifier>(createdAtStart = true) {
    ChannelStateChangedNotifier(
      transitions = get<ToolManager>().transitions,
      notifications = get(),
      i18n = get(),
      scope = get()
    )
  }

  single<UninstallFeedbackNotifier>(createdAtStart = true) {
    UninstallFeedbackNotifier(
      get<ToolManager>().transitions,
      get<ToolManager>().model,
      get<AvailableToolProvider>().state,
      get(),
      get(),
      get(),
    )
  }
}

// Declared after the modules it includes so that they are already initialized.
val toolsModule = module {
  // Combining both modules lets startup load one `toolsModule` while keeping the eager notifiers
  // apart from the lazy definitions.
  includes(lazyToolsModule, eagerToolsModule)
}
