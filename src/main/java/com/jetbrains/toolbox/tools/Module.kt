/*
 * Wires the tool-management layer into a Koin container: launching, uninstalling and
 * running-status checks, scanning of installed tools, the available-tools and subscriptions feeds,
 * process tracking, log collection and install recovery. Platform-specific parts are picked when
 * first resolved, by reading the OS.Type held in the container. Definitions in the lazy module are
 * built on first get(), while those in the eager module are built when the container starts, so
 * they observe tool transitions from the outset. Many components are bound to a shared interface
 * so that consumers collect them with getAll(). Only toolsModule is public; it bundles the three
 * private modules.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.licensing.ProductLicenseProviderImpl
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.launcher.LinuxProcessLauncher
import com.jetbrains.toolbox.tools.launcher.LocalToolLauncher
import com.jetbrains.toolbox.tools.launcher.MacOSProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.launcher.WindowsProcessLauncher
import com.jetbrains.toolbox.tools.additionalstep.PostInstallConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PostUpdateConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PreUninstallHandler
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.logs.ToolLogCollectorImpl
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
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
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProviderImpl
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.ProductLicenseProvider
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTracker
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTrackerFactory
import com.jetbrains.toolbox.tools.recovery.RecoveryManager
import com.jetbrains.toolbox.tools.recovery.RecoveryManagerImpl
import com.jetbrains.toolbox.tools.provider.AvailableToolProviderImpl
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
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
import com.jetbrains.toolbox.tools.runningStatusChecker.LinuxToolRunningStatusChecker
import com.jetbrains.toolbox.tools.runningStatusChecker.MacOsToolRunningStatusChecker
import com.jetbrains.toolbox.tools.runningStatusChecker.WindowsToolRunningStatusChecker
import com.jetbrains.toolbox.tools.uninstaller.LinuxToolUninstaller
import com.jetbrains.toolbox.tools.uninstaller.MacOsToolUninstaller
import com.jetbrains.toolbox.tools.uninstaller.WindowsToolUninstaller
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import okio.Path
import okio.Path.Companion.toPath
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import org.koin.core.error.NoDefinitionFoundException
import org.koin.core.module.dsl.singleOf
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

// Extension registrars are bound as ExtensionRegistrar, qualified by their concrete type.
private val clientToolExtensionSerializersModule: Module = module {
  // A factory, not a single, so each lookup builds a new registrar.
  factory<ExtensionRegistrar>(TypeQualifier(ClientToolExtensionRegistrar::class)) { ClientToolExtensionRegistrar() }
}

/**
 * Singles here are built on their first lookup, so the OS checks inside them run only when the
 * component is first needed.
 */
private val lazyToolsModule = module {
  // Registered on every OS; what it does there is decided by the registrar, not by this module.
  factory<ExtensionRegistrar>(TypeQualifier(LinuxExtensionRegistrar::class)) { LinuxExtensionRegistrar() }
  // The launcher is chosen from the current OS.Type when first requested; the macOS launcher takes
  // one more dependency than the others.
  single<ProcessLauncher> {
    val currentOs = get<OS.Type>()
    when (currentOs) {
      OS.Type.Windows -> WindowsProcessLauncher(get(), get())
      OS.Type.Linux -> LinuxProcessLauncher(get(), get())
      OS.Type.Mac -> MacOSProcessLauncher(get(), get(), get())
    }
  }
  single<ToolLauncher> { LocalToolLauncher(get(), get(), get()) }
  // Only the macOS uninstaller receives the internalToolsDirectory path, resolved by name.
  single<ToolUninstaller> {
    val currentOs = get<OS.Type>()
    when (currentOs) {
      OS.Type.Windows -> WindowsToolUninstaller(get(), get(), get())
      OS.Type.Linux -> LinuxToolUninstaller(get(), get(), get())
      OS.Type.Mac -> MacOsToolUninstaller(get(), get(named("internalToolsDirectory")), get(), get())
    }
  }
  // Delegates to the platform singles below, so in normal use only the checker for the running OS
  // is constructed.
  single<ToolRunningStatusChecker> {
    val currentOs = get<OS.Type>()
    when (currentOs) {
      OS.Type.Windows -> get<WindowsToolRunningStatusChecker>()
      OS.Type.Linux -> get<LinuxToolRunningStatusChecker>()
      OS.Type.Mac -> get<MacOsToolRunningStatusChecker>()
    }
  }
  // Throwing NoDefinitionFoundException makes a lookup on another OS fail as if no definition were
  // registered, rather than building a checker for the wrong platform.
  single<LinuxToolRunningStatusChecker> {
    // For example, on Windows this block throws before any Linux checker is built.
    if (!get<OS.Type>().isLinux()) throw NoDefinitionFoundException("Only available on Linux")
    LinuxToolRunningStatusChecker(get())
  }
  single<MacOsToolRunningStatusChecker> {
    if (!get<OS.Type>().isMac()) throw NoDefinitionFoundException("Only available on macOS")
    MacOsToolRunningStatusChecker(get(), get())
  }
  single<WindowsToolRunningStatusChecker> {
    if (!get<OS.Type>().isWindows()) throw NoDefinitionFoundException("Only available on Windows")
    WindowsToolRunningStatusChecker()
  }
  // Registered on every OS and also bound as LocalToolPathProvider, so the getAll() of the path
  // manager below includes it alongside any other providers.
  single { LinuxDesktopFileScanner(get()) } bind LocalToolPathProvider::class
  single<LocalToolPathManager> {
    // Receives every LocalToolPathProvider through getAll(), plus a platform-dependent integer: 2
    // on macOS, 1 elsewhere.
    LocalToolPathManagerImpl(getAll(), get(), if (get<OS.Type>() == OS.Type.Mac) 2 else 1, coroutineScope = get())
  }
  single<LocalToolScanner> {
    when (get<OS.Type>()) {
      // On macOS the tool files live inside the .app bundle
      OS.Type.Mac -> LocalToolScannerImpl(
        get(),
        "Contents".toPath().resolve("Resources").resolve("product-info.json"),
        "Contents".toPath().resolve("Resources").resolve("build.txt"),
        "Contents".toPath().resolve("Resources").resolve(".toolbox-ignore"),
        get(),
      ) { it.name.endsWith(".app") }
      // No installation-directory filter is passed here, so the scanner's own default applies and
      // the metadata files sit directly in the tool directory.
      else -> LocalToolScannerImpl(get(), "product-info.json".toPath(), "build.txt".toPath(), ".toolbox-ignore".toPath(), get())
    }
  }
  single<LocalToolProvider> { LocalToolProviderImpl(get(), get()) }
  // jetbrains://<tool>/... links (the rate limiter counts in one-minute windows); bound as ProtocolHandler, so the dispatcher's getAll() finds it.
  single<ToolManagerProtocolHandler> {
    // Each handler gets its own rate limiter; it reads the tool model and the available-tools
    // state directly, not through their owners, and logs through the statistics logger.
    ToolManagerProtocolHandler(get(), get<ToolManager>().model, get<AvailableToolProvider>().state, get(), SimpleRateLimiter(gracePeriod = 1.minutes), get<StatisticsManager>().logger)
  } bind ProtocolHandler::class
  single<ImageManager> {
    // The cache directory and the cache are separate named definitions and must be registered
    // elsewhere under those names, or resolution fails.
    ImageManagerImpl(get(), get(named("imageCacheDir")), get(named("imageCache")), get(), get())
  }
  single<AvailableToolProvider> {
    // toolSources and updaters take every binding of their types, so adding a source or updater
    // needs only a new bound definition.
    AvailableToolProviderImpl(
      feedProvider = get(),
      toolSources = getAll(),
      updaters = getAll(),
      imageManager = get(),
      clock = get(),
      mainCoroutineScope = get()
    )
  }
  // Shares the feed provider and image manager with the tool provider, and both run on the same
  // main scope.
  single<AvailableSubscriptionsProvider> { AvailableSubscriptionsProviderImpl(feedProvider = get(), imageManager = get(), mainCoroutineScope = get()) }
  single<ProductLicenseProvider> { ProductLicenseProviderImpl(licenseInfoProvider = get(), mainCoroutineScope = get()) }
  // The facade its callers get() is the provider's own.
  single<AvailableToolsFacade> { get<AvailableToolProvider>().facade }
  // The first argument is the provider's state, not the provider; the modifier is the one under the "general" name.
  single<LocalToolStateManager> {
    // Also bound as ToolStateManager, so both types resolve to this one instance.
    LocalToolStateManager(get<AvailableToolProvider>().state, get(), get(), get(), get(), get(), get(), get(), get(), get(named("general")), get(), get())
  } bind ToolStateManager::class
  single<ToolSettingsManager> {
    // One argument is a getAll() list, so every binding of that parameter's type is injected.
    LocalToolSettingsManager(get(), get(), get(), get(), get(), get(), get(), getAll(), get(), get(), get())
  }
  single<ToolLaunchManager> { LocalToolLaunchManager(get(), get(), get(), get()) }
  single<LicenseAgreementManager> { LicenseAgreementManagerImpl(get<StorageManager>().storage) }
  single<ChannelFileHelper> {
    // Serializers come from the "channelSerializers" definition; the UnknownExtension serializer
    // below is registered under its own name.
    ChannelFileHelperImpl(get(named("channelDirectory")), get(named("channelSerializers")), get())
  }
  single<PreinstalledChannelFileHelper> {
    PreinstalledChannelFileHelperImpl(get(named("preinstalledChannelDirectory")), get())
  }
  // Registered under the DefaultDeserializer.Extension name and also bound as
  // DeserializationStrategy, so a lookup by either type and that name returns this serializer.
  single<KSerializer<UnknownExtension>>(named(DefaultDeserializer.Extension)) { UnknownExtension.serializer() } bind DeserializationStrategy::class
  // Both refreshers are bound as ToolRefreshHandler, so a getAll() of that type returns both.
  single { BackupDirectoryCleaner(get(), get(), get<SettingsManager>().settings) } bind ToolRefreshHandler::class
  single { ToolIconRefresher(get(), get(), get()) } bind ToolRefreshHandler::class
  // The configurators and the uninstall handler each take a getAll() list, whose element type is
  // fixed by their constructors.
  single { PostInstallConfigurator(getAll(), get(), get(), get(), get(), get()) } bind ToolConfigurator::class
  single { PostUpdateConfigurator(getAll(), get(), get(), get(), get()) } bind ToolConfigurator::class
  single { PreUninstallHandler(getAll(), get(), get(), get(), get()) } bind ToolUninstallHandler::class
  // getOrNull plus listOfNotNull drops collectors that are not registered; if neither is
  // registered, the collector is built with an empty list.
  single<ToolLogCollector>(named("localLogCollector")) {
    ToolLogCollectorImpl(
      listOfNotNull(
        getOrNull<ToolSpecificLogCollector>(named("fleetLogCollector")),
        getOrNull<ToolSpecificLogCollector>(named("intelliJLogCollector"))
      )
    )
  }
  // Shares the Fleet collector with the local one, but uses the jbclient collector in place of the
  // IntelliJ one.
  single<ToolLogCollector>(named("remoteLogCollector")) {
    ToolLogCollectorImpl(
      listOfNotNull(
        getOrNull<ToolSpecificLogCollector>(named("fleetLogCollector")),
        getOrNull<ToolSpecificLogCollector>(named("jbclientLogCollector"))
      )
    )
  }
  single<LaunchRestrictionManager> { LaunchRestrictionManagerImpl() }

  // Each process state worker is bound as a ToolProcessStateWorker, so the manager's getAll() finds it.
  singleOf(::LaunchingStateWorker) bind ToolProcessStateWorker::class
  singleOf(::DiscoveringStateWorker) bind ToolProcessStateWorker::class
  singleOf(::DiscoveringViaStatusStateWorker) bind ToolProcessStateWorker::class
  singleOf(::ExitingStateWorker) bind ToolProcessStateWorker::class
  single<ToolProcessManager> {
    // ToolProcessStateWorkers wraps every bound worker: the four above plus any others bound as
    // ToolProcessStateWorker.
    ToolProcessManagerImpl(get(), get(), get(), get(), get(), get(), ToolProcessStateWorkers(getAll()), get())
  }
  // The manager is looked up on each read, not when the provider is made.
  single<ToolProcessManagerProvider> {
    object : ToolProcessManagerProvider {
      override val toolProcessManager: ToolProcessManager get() = get()
    }
  }

  // One qualifier used by the path, the tracker factory and the recovery manager, so all three
  // resolve the same directory.
  val recoveryPath = named("recovery")
  single<Path>(recoveryPath) {
    // For example, a cache location of /cache gives /cache/recovery.
    get<WellKnownPaths>().toolboxCacheLocation.resolve("recovery")
  }
  single<InstallationProgressTracker.Factory> {
    InstallationProgressTrackerFactory(get(recoveryPath), get(), get())
  }
  // Bound as both ChannelStateWorker and RecoveryManager, so lookups by either type share one
  // instance and its state.
  single<RecoveryManagerImpl> {
    RecoveryManagerImpl(recoveryDirectory = get(recoveryPath), fileSystem = get())
  }.binds(arrayOf(ChannelStateWorker::class, RecoveryManager::class))
}

// Notifiers that must be running from startup to observe tool transitions.
private val eagerToolsModule = module {
  // Built at container start and fed ToolManager transitions, so it sees channel state changes
  // from the first transition on.
  single<ChannelStateChangedNotifier>(createdAtStart = true) {
    ChannelStateChangedNotifier(
            get<ToolManager>().transitions,
            get<Notifications>(),
            get<I18n>(),
            get<AppRestartInhibitor>(),
            get<CoroutineScope>()
    )
  }
  // Combines the transition stream with the tool model and available-tools state; it reaches the
  // user through the URL handler and snackbars.
  single<UninstallFeedbackNotifier>(createdAtStart = true) {
    UninstallFeedbackNotifier(
            get<ToolManager>().transitions,
            get<ToolManager>().model,
            get<AvailableToolProvider>().state,
            get<UrlHandler>(),
            get<SnackbarManager>(),
            get<CoroutineScope>()
    )
  }
  // Eager for the same reason: they fill the tool entities the tools list reads and carry out the requests it writes.
  single(createdAtStart = true) { ToolEntitySyncWorker(get(), get(), get(), get(), get()) }
  // ToolRestartHelper is built inline, so this handler gets its own helper rather than a shared
  // single.
  single(createdAtStart = true) { ToolRequestEntityHandler(get(), get(), get(), get(), ToolRestartHelper(get(), get()), get()) }
  // Registered through the platform's worker DSL under the name "availableSubscriptionsSync".
  worker("availableSubscriptionsSync") { availableSubscriptionsSyncWorker(get()) }
}

/**
 * The one public module; loading it registers the three private modules, and the eager definitions
 * are built when the container starts.
 */
val toolsModule = module {
  includes(
    clientToolExtensionSerializersModule,
    lazyToolsModule,
    eagerToolsModule,
  )
}
