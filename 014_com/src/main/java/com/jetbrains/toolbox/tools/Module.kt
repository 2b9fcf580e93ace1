/*
 * Koin dependency wiring for the tool subsystem, split into a lazy module and an eager module that
 * toolsModule combines. Platform-specific launchers, uninstallers, running-status checkers and
 * scanners are chosen by resolving OS.Type when each singleton is first built. Many singletons are
 * also bound to shared interfaces such as ToolRefreshHandler, ToolConfigurator,
 * ToolUninstallHandler, ToolProcessStateWorker and ProtocolHandler, so consumers that call
 * getAll() receive every implementation. Most definitions are built on first request, but
 * ImageManager and both notifiers have createdAtStart set.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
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
import kotlin.time.Duration.Companion.minutes
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import okio.FileSystem
import okio.Path.Companion.toPath
import org.koin.core.error.NoBeanDefFoundException
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Singletons here are created on first resolution unless marked createdAtStart, as ImageManager
 * is.
 */
private val lazyToolsModule = module {
  // The when has no else branch, so these three branches cover every OS.Type value, and each picks
  // the launcher for the current platform.
  single<ProcessLauncher> {
    when (get<OS.Type>()) {
      OS.Type.Linux -> LinuxProcessLauncher(get(), get<FileSystem>())
      OS.Type.Mac -> MacOSProcessLauncher(get<FileSystem>(), get(), get())
      OS.Type.Windows -> WindowsProcessLauncher(get<FileSystem>(), get())
    }
  }

  single<ToolLauncher> {
    LocalToolLauncher(get(), get(), get())
  }

  // Each uninstaller fetches its platform's checker explicitly, so only the checker whose OS guard
  // passes is ever resolved. The macOS variant also needs the directory qualified as
  // internalToolsDirectory.
  single<ToolUninstaller> {
    when (get<OS.Type>()) {
      OS.Type.Linux -> LinuxToolUninstaller(get<FileSystem>(), get(), get<LinuxToolRunningStatusChecker>())
      OS.Type.Mac -> MacOsToolUninstaller(get<FileSystem>(), get(named("internalToolsDirectory")), get(), get<MacOsToolRunningStatusChecker>())
      OS.Type.Windows -> WindowsToolUninstaller(get<WindowsToolRunningStatusChecker>(), get<FileSystem>(), get())
    }
  }

  // Delegates to the platform-specific singleton, so the interface and the concrete checker type
  // resolve to the same instance on a given OS.
  single<ToolRunningStatusChecker> {
    when (get<OS.Type>()) {
      OS.Type.Linux -> get<LinuxToolRunningStatusChecker>()
      OS.Type.Mac -> get<MacOsToolRunningStatusChecker>()
      OS.Type.Windows -> get<WindowsToolRunningStatusChecker>()
    }
  }

  // On another OS, resolving this throws NoBeanDefFoundException, so to callers it looks as if no
  // definition exists.
  single<LinuxToolRunningStatusChecker> {
    if (!get<OS.Type>().isLinux) {
      throw NoBeanDefFoundException("Only available on Linux")
    }
    LinuxToolRunningStatusChecker(get())
  }

  // Same guard as the Linux checker, applied to macOS.
  single<MacOsToolRunningStatusChecker> {
    if (!get<OS.Type>().isMac) {
      throw NoBeanDefFoundException("Only available on macOS")
    }
    MacOsToolRunningStatusChecker(get(), get())
  }

  // Same guard again, applied to Windows. This checker takes no dependencies.
  single<WindowsToolRunningStatusChecker> {
    if (!get<OS.Type>().isWindows) {
      throw NoBeanDefFoundException("Only available on Windows")
    }
    WindowsToolRunningStatusChecker()
  }

  // The condition is checked once, when the module is built, using OS.isLinux rather than the
  // OS.Type bean. The bind adds the scanner to the LocalToolPathProvider sources collected below.
  // On other platforms this module contributes no such provider.
  if (OS.isLinux) {
    single<LinuxDesktopFileScanner> { LinuxDesktopFileScanner(get()) } bind LocalToolPathProvider::class
  }

  // The supported tool count is 2 on macOS and 1 everywhere else.
  single<LocalToolPathManager> {
    LocalToolPathManagerImpl(
      sources = getAll(),
      settingsManager = get(),
      supportedToolCount = if (get<OS.Type>() == OS.Type.Mac) 2 else 1,
      scope = get()
    )
  }

  // The two paths are metadata file locations relative to each candidate tool directory. On macOS
  // they sit under Contents/Resources, for example Contents/Resources/product-info.json.
  single<LocalToolScanner> {
    when (get<OS.Type>()) {
      // macOS tools are .app bundles keeping their metadata under Contents/Resources
      OS.Type.Mac -> LocalToolScannerImpl(
        get(),
        "Contents".toPath().resolve("Resources").resolve("product-info.json"),
        "Contents".toPath().resolve("Resources").resolve("build.txt")
      ) {
        // Only entries whose name ends in ".app" are scanned on macOS: "Tool.app" is accepted and
        // "Tool" is skipped. Other platforms pass no filter.
        it.name.endsWith(".app")
      }
      else -> LocalToolScannerImpl(get(), "product-info.json".toPath(), "build.txt".toPath())
    }
  }

  single<LocalToolProvider> {
    LocalToolProviderImpl(get(), get())
  }

  // License agreement state is kept in the shared StorageManager storage.
  single<LicenseAgreementManager> {
    LicenseAgreementManagerImpl(get<StorageManager>().storage)
  }

  // The directory and serializers are resolved by qualifier, so those named definitions must exist
  // elsewhere in the graph.
  single<ChannelFileHelper> {
    ChannelFileHelperImpl(get(named("channelDirectory")), get(named("channelSerializers")), get())
  }

  // Each instance builds its own limiter with a one-minute period. The bind makes this handler
  // part of the ProtocolHandler set.
  single<ToolManagerProtocolHandler> {
    ToolManagerProtocolHandler(
      get(),
      get<ToolManager>().model,
      get<AvailableToolProvider>().state,
      get(),
      rateLimiter = SimpleRateLimiter(period = 1.minutes),
      get<StatisticsManager>().logger
    )
  } bind ProtocolHandler::class

  // Built eagerly at Koin start even though it lives in the lazy module. It uses the directory
  // qualified as imageCache.
  single<ImageManager>(createdAtStart = true) { ImageManagerImpl(get(), get(named("imageCache")), get(), get()) }

  // The two getAll() calls each collect every binding of the type the constructor expects in that
  // position.
  single<AvailableToolProvider> {
    AvailableToolProviderImpl(get(), getAll(), getAll(), get(), get(), get())
  }

  // Registered under the DefaultDeserializer.Extension qualifier and also as a
  // DeserializationStrategy, so it can be looked up as either type.
  single<KSerializer<UnknownExtension>>(named(DefaultDeserializer.Extension)) { UnknownExtension.serializer() } bind DeserializationStrategy::class

  // Bound as a ToolRefreshHandler alongside ToolIconRefresher, so both run wherever refresh
  // handlers are collected.
  single<BackupDirectoryCleaner> {
    BackupDirectoryCleaner(get(), get(), get<SettingsManager>().settings)
  } bind ToolRefreshHandler::class

  single<ToolIconRefresher> {
    ToolIconRefresher(get(), get(), get<AvailableToolProvider>().state)
  } bind ToolRefreshHandler::class

  // getOrNull plus listOfNotNull drops any collector that is not defined. The local set pairs the
  // fleet and intelliJ collectors, while the remote set below pairs fleet with jbclient.
  single<ToolLogCollector>(named("localLogCollector")) {
    ToolLogCollectorImpl(listOfNotNull(getOrNull<ToolSpecificLogCollector>(named("fleetLogCollector")), getOrNull<ToolSpecificLogCollector>(named("intelliJLogCollector"))))
  }

  single<ToolLogCollector>(named("remoteLogCollector")) {
    ToolLogCollectorImpl(listOfNotNull(getOrNull<ToolSpecificLogCollector>(named("fleetLogCollector")), getOrNull<ToolSpecificLogCollector>(named("jbclientLogCollector"))))
  }

  // The adjusters list takes every binding of its expected type. Bound as a ToolConfigurator
  // together with PostUpdateConfigurator.
  single<PostInstallConfigurator> {
    PostInstallConfigurator(
      adjusters = getAll(),
      processLauncher = get(),
      toolCleanupManager = get(),
      fileSystem = get(),
      fileUtils = get(),
      intellijDirectoriesPathResolver = get<IntellijDirectoriesPathResolver>()
    )
  } bind ToolConfigurator::class

  single<PostUpdateConfigurator> {
    PostUpdateConfigurator(getAll(), get(), get(), get(), get<IntellijDirectoriesPathResolver>())
  } bind ToolConfigurator::class

  // The only ToolUninstallHandler binding defined in this module.
  single<PreUninstallHandler> {
    PreUninstallHandler(getAll(), get(), get(), get(), get<IntellijDirectoriesPathResolver>())
  } bind ToolUninstallHandler::class

  // Reads the available-tool state from AvailableToolProvider, which forces that provider to be
  // created first.
  single<LocalToolStateManager> {
    LocalToolStateManager(get<AvailableToolProvider>().state, get(), get(), get<StorageManager>(), get(), get(), get())
  } bind ToolStateManager::class

  // Exposed both as its concrete type and as ToolSettingsManager.
  single<LocalToolSettingsManager> {
    LocalToolSettingsManager(
      availableTools = get<AvailableToolProvider>().state,
      toolManager = get(),
      splitModeHelper = get(),
      lockedSettingsProvider = get<LockedSettingsProvider>(),
      osIntegrationManager = get(),
      vmOptionsSynchronizer = get(),
      intelliJSettingsUpdater = get(),
      intellijDirectoriesPathResolver = get(),
      fleetDirectoriesPathResolver = get(),
      fileSystem = get()
    )
  } bind ToolSettingsManager::class

  single<LocalToolLaunchManager> {
    LocalToolLaunchManager(get(), get(), get(), get(), get())
  } bind ToolLaunchManager::class

  // Each of the four state workers is bound to ToolProcessStateWorker, so getAll() in
  // ToolProcessManager gathers all of them.
  single<LaunchingStateWorker> {
    LaunchingStateWorker(get(), get())
  } bind ToolProcessStateWorker::class

  single<DiscoveringStateWorker> {
    DiscoveringStateWorker(get(), get(), get())
  } bind ToolProcessStateWorker::class

  single<DiscoveringViaStatusStateWorker> {
    DiscoveringViaStatusStateWorker(get())
  } bind ToolProcessStateWorker::class

  single<ExitingStateWorker> {
    ExitingStateWorker(get(), get(), get(), get(), get())
  } bind ToolProcessStateWorker::class

  // The implementation takes no dependencies.
  single<LaunchRestrictionManager> { LaunchRestrictionManagerImpl() }
  // Workers are wrapped in ToolProcessStateWorkers from every ToolProcessStateWorker binding, so a
  // new worker only needs that bind to be picked up.
  single<ToolProcessManager> {
    ToolProcessManagerImpl(
        toolManager = get(),
        discoveryService = get(),
        intellijDiscoveryStatusManager = get(),
        intellijStatusManager = get(),
        fleetStatusManager = get(),
        splitModeHelper = get(),
        workers = ToolProcessStateWorkers(getAll()),
        scope = get(),
    )
  }
}

/**
 * Both notifiers have createdAtStart set, so they are built when Koin starts even if nothing
 * requests them.
 */
private val eagerToolsModule = module {
  single<ChannelStateChangedNotifier>(createdAtStart = true) {
    ChannelStateChangedNotifier(get<ToolManager>().transitions, get(), get(), get())
  }

  single<UninstallFeedbackNotifier>(createdAtStart = true) {
    UninstallFeedbackNotifier(get<ToolManager>().transitions, get<ToolManager>().model, get<AvailableToolProvider>().state, get(), get(), get())
  }
}

/**
 * Combines both modules into one, so the eager notifiers and the lazy definitions they depend on
 * load together.
 */
val toolsModule = module {
  includes(lazyToolsModule)
  includes(eagerToolsModule)
}
