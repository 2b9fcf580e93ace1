/*
 * Registers, in Koin, the services that manage locally installed tools: launching, discovery,
 * running-status checks, logs, recovery, settings and the catalog of available tools. Most
 * definitions are singletons, built only when first requested. The platform checks inside
 * definitions run at that point, while the check around the desktop-file scanner runs when the
 * module is built. Several definitions bind extra interface types or named qualifiers so other
 * definitions can find them with get() or getAll(). One example is the process-state workers,
 * which the process manager collects as a list.
 */
@file:JvmName("LazyToolsModuleKt")

package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.additionalstep.PostInstallConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PostUpdateConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PreUninstallHandler
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.process.workers.DiscoveringStateWorker
import com.jetbrains.toolbox.tools.process.workers.DiscoveringViaStatusStateWorker
import com.jetbrains.toolbox.tools.process.workers.ExitingStateWorker
import com.jetbrains.toolbox.tools.process.workers.LaunchingStateWorker
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.LinuxDesktopFileScanner
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelper
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTracker
import com.jetbrains.toolbox.tools.recovery.RecoveryManager
import com.jetbrains.toolbox.tools.recovery.RecoveryManagerImpl
import com.jetbrains.toolbox.tools.runningStatusChecker.LinuxToolRunningStatusChecker
import com.jetbrains.toolbox.tools.runningStatusChecker.MacOsToolRunningStatusChecker
import com.jetbrains.toolbox.tools.runningStatusChecker.WindowsToolRunningStatusChecker
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import okio.Path
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * A separate module holding the extension serializer definitions, which lazyToolsModule pulls in
 * through includes().
 */
private val clientToolExtensionSerializersModule: Module = module(createdAtStart = false) {
  clientToolExtensionSerializers()
}

internal val lazyToolsModule: Module = module(createdAtStart = false) {
  includes(clientToolExtensionSerializersModule)

  // A factory, not a singleton: each request builds a new ToolDomain and registrar from the
  // current registries, found under the LinuxExtensionRegistrar type qualifier.
  factory<ExtensionRegistrar>(qualifier = named<LinuxExtensionRegistrar>()) {
    LinuxExtensionRegistrar(ToolDomain(toolRegistry = get(), extensionRegistry = get()))
  }

  // getAll() collects every ToolLogCollector definition, including the local and remote collectors
  // registered further down.
  single<ProcessLauncher> { LinuxProcessLauncher(toolLogCollectors = getAll(), logger = get()) }

  single<ToolLauncher> {
    // Evaluated when the launcher is first resolved. The Linux branch needs the desktop-file
    // scanner, which is registered only under the same Linux check.
    if (OS.isLinux())
      LinuxToolLauncher(get(), get(named<LinuxDesktopFileScanner>()))
    else ToolLauncherImpl(get())
  }

  single<ToolUninstaller> { LinuxToolUninstaller(SimpleScriptGenerator()) }

  // This general checker is the one that the discovering-via-status and exiting workers receive
  // through an unqualified get().
  single<ToolRunningStatusChecker> {
    AndroidStudioToolRunningStatusChecker(SimpleScriptGenerator())
  }

  // The three OS-specific checkers are registered on every platform. Each instance is created only
  // if something requests that exact type.
  single<LinuxToolRunningStatusChecker> {
    LinuxToolRunningStatusChecker()
  }

  single<MacOsToolRunningStatusChecker> {
    MacOsToolRunningStatusChecker()
  }

  single<WindowsToolRunningStatusChecker> {
    WindowsToolRunningStatusChecker()
  }

  // This check runs while the module is being built, so on other platforms no definition exists
  // under this qualifier.
  if (OS.isLinux()) {
    single<LocalToolPathProvider>(qualifier = named<LinuxDesktopFileScanner>()) {
      LinuxDesktopFileScanner(fileSystem = get(), defaultSearchLocations = listOf(get<File>(named<LinuxDesktopFileLocations>()).toRealFile(get())))
    }
  }

  single<LocalToolPathManager> { LocalToolPathManagerImpl(fileSystem = get(), settingsManager = get()) }

  single<LocalToolScanner> { LocalToolScanner(fileSystem = get(), remoteToolsHelper = get()) }

  single<LocalToolProvider> { DirectoryLocalToolProvider(localToolScanner = get(), remoteToolsHelper = get(), logger = get()) }

  // The injected File definition is turned into a real file using a second injected dependency
  // before it is handed over as the remote directory.
  single<LicenseAgreementManager> { LicenseAgreementManager(remoteDir = get<File>(named<LicenseAgreements>()).toRealFile(get())) }

  single<ChannelFileHelper> { ChannelFileHelper(remoteToolsHelper = get()) }

  single<PreinstalledChannelFileHelper> {
    PreinstalledChannelFileHelper(fileSystem = get(), json = get(named(DefaultJson)), connectorPublicKey = get(named<ConnectorPublicKey>()))
  }

  single<ProtocolHandler>(qualifier = named<ToolManagerProtocolHandler>()) {
    // Every definition bound to the launchable-applications type is gathered by getAll(). The
    // public key comes from its own named definition.
    ProtocolHandlerImpl(launchableApplications = getAll(), protocolHandlerPublicKey = get(named<ProtocolHandlerPublicKey>()), logger = get())
  }

  // createdAtStart = true overrides the module's lazy default, so the image manager is built as
  // soon as the module is loaded.
  single<ImageManager>(createdAtStart = true) {
    ImageManagerImpl(fileSystem = get(), settingsManager = get(named("directory")), coroutineScope = get(named(ApplicationScope)), dispatcher = get(named(CommonMain)))
  }

  // This singleton and the one below each wrap their own OnlineAvailableToolProvider, so the two
  // cache instances are not shared.
  single<AvailableToolProvider> {
    // The channelStateWorker resolves through the alias at the end of the module to the same
    // RecoveryManagerImpl singleton.
    CachingAvailableToolProvider(
      origin = OnlineAvailableToolProvider(
        toolQueryHelper = get(),
        toolRegistry = get(),
        channelStateWorker = get(named<RecoveryManagerImpl>()),
        channelFileHelper = get(),
        logger = get()
      )
    )
  }

  single<AvailableSubscriptionsProvider> {
    CachingAvailableToolProvider(
      origin = OnlineAvailableToolProvider(
        toolQueryHelper = get(),
        toolRegistry = get(),
        channelStateWorker = get(named<RecoveryManagerImpl>()),
        channelFileHelper = get(),
        logger = get()
      )
    )
  }

  // The bind lets the same instance be looked up as a DeserializationStrategy as well as a
  // KSerializer.
  single<KSerializer<*>>(qualifier = named(DefaultDeserializer.Extension)) {
    createExtensionSerializer(get())
  } bind DeserializationStrategy::class

  single<ToolRefreshHandler>(qualifier = named<BackupDirectoryCleaner>()) {
    // The cleaner passed in is a property of the RemoteToolsHelper singleton, so both share one
    // object.
    BackupDirectoryCleaner(ramDamageFileCleaner = get<RemoteToolsHelper>().backupDirectoryCleaner)
  }

  single<ToolRefreshHandler>(qualifier = named<ToolIconRefresher>()) {
    ToolIconRefresher(imageManager = get(), toolRegistry = get(), remoteToolsHelper = get())
  }

  single<ToolLogCollector>(qualifier = named("localLogCollector")) {
    LocalLogCollector(coroutineScope = get(named(ApplicationScope)), json = get(named(DefaultJson)), logger = get(), dispatcher = get(named(CommonMain)))
  }

  single<ToolLogCollector>(qualifier = named("remoteLogCollector")) {
    // On other platforms a no-op collector is bound, so getAll() on the collectors still returns
    // an entry under this name.
    if (OS.isLinux()) {
      LinuxRemoteLogCollector(remoteCommandRunner = get(), coroutineScope = get(named(ApplicationScope)), dispatcher = get(named(IO)), logger = get())
    } else {
      NoOpRemoteLogCollector()
    }
  }

  single<ToolConfigurator>(qualifier = named<PostInstallConfigurator>()) {
    PostInstallConfigurator(modelRemoteDir = get(named<Model>()))
  }

  single<ToolConfigurator>(qualifier = named<PostUpdateConfigurator>()) {
    PostUpdateConfigurator(modelRemoteDir = get(named<Model>()))
  }

  single<ToolUninstallHandler>(qualifier = named<PreUninstallHandler>()) {
    PreUninstallHandler(vmOptionsEditor = get(), eventLogManager = get(), coroutineScope = get(named(ApplicationScope)))
  }

  // binds adds ToolStateManager as a lookup type, so consumers asking for either type get this one
  // instance.
  single<LocalToolStateManager> { LocalToolStateManager(get()) } binds arrayOf(ToolStateManager::class, LocalToolStateManager::class)

  single<VSCodePaths> {
    // Only 64-bit Windows uses the NSIS path set. Every other platform, including 32-bit Windows,
    // uses the default VSCodePaths.
    if (OS.isWindows() && Environment.is64BitWindows) {
      VSCodeWithNsisPaths
    } else {
      VSCodePaths
    }
  }

  // getOrNull() leaves the legacy manager null when no definition for it is loaded, instead of
  // failing.
  single<LocalToolSettingsManager> { LocalToolSettingsManager(fileSystem = get(), json = get(named(DefaultJson)), legacyRemoteSettingsManager = getOrNull(), baseDirectory = get()) } bind ToolSettingsManager::class
  single<LocalToolLaunchManager> { LocalToolLaunchManager(settingsManager = get(), localParameterManager = get(), fileSystem = get(), processManagerProvider = get()) } bind ToolLaunchManager::class
  // Each worker is also bound as ToolProcessStateWorker, so the process manager's getAll()
  // receives all four.
  single<LaunchingStateWorker> { LaunchingStateWorker(contentBasedVersionTracker = get(), processLauncher = get(), logger = get()) } bind ToolProcessStateWorker::class
  single<DiscoveringStateWorker> { DiscoveringStateWorker(processRegistry = get()) } bind ToolProcessStateWorker::class
  single<DiscoveringViaStatusStateWorker> { DiscoveringViaStatusStateWorker(logger = get(), toolRunningStatusChecker = get(), processLauncher = get()) } bind ToolProcessStateWorker::class
  single<ExitingStateWorker> {
    ExitingStateWorker(logger = get(), processLauncher = get(), toolRunningStatusChecker = get(), installationProgressTracker = get(), processRegistry = get())
  } bind ToolProcessStateWorker::class

  // it is the parameter holder passed to get() by the caller. The process manager provider below
  // resolves this with a plain get() and no parameters.
  single<LaunchRestrictionManager> { LaunchRestrictionManagerFactory.getInstance(services = it) }
  single<ToolProcessManager> { LocalToolProcessManager(toolStateManager = get(), toolRegistry = get(), toolProcessStateWorkers = getAll(), localToolScanner = get(), localToolSettingsManager = get()) }
  single<ToolProcessManagerProvider> { LocalToolProcessManagerProvider(toolProcessManager = get(), launchRestrictionManager = get(), coroutineScope = get(named(ApplicationScope))) }

  // One qualifier object is reused, so the path, the progress tracker factory and the recovery
  // manager all get the same recovery Path singleton.
  val recoveryPath = named("recovery")
  single<Path>(qualifier = recoveryPath) {
    createRecoveryPath(get())
  }
  single<InstallationProgressTracker.Factory> {
    InstallationProgressTracker.Factory(toolRegistry = get(), localToolSettingsManager = get(), recoveryDir = get<Path>(recoveryPath), logger = get())
  }
  single<RecoveryManagerImpl> {
    RecoveryManagerImpl(silentDownloadsHelper = get(), toolSettingsManager = get(), toolRegistry = get(), recoveryDir = get(recoveryPath), logger = get(), fileSystem = get())
  } bind RecoveryManager::class
  // Creates an alias rather than a second instance. ChannelStateWorker lookups under this
  // qualifier return the existing RecoveryManagerImpl singleton.
  single<ChannelStateWorker>(named<RecoveryManagerImpl>()) { get<RecoveryManagerImpl>() }

  single<IntellijToolBuildQuery> {
    // Queries run on the IO dispatcher inside the application scope, using the HTTP client
    // registered under the HttpClientExtended qualifier.
    IntellijToolBuildQuery(coroutineScope = get(named(ApplicationScope)), dispatcher = get(named(IO)), httpClient = get(named<HttpClientExtended>()))
  }
}
