/*
 * Builds the application's Koin dependency graph, wires its long-running listeners, and returns
 * the handle the native launcher drives. createToolboxServices tunes the coroutine schedulers and
 * registers an app module of singletons: the shared scope, paths, the UI and more. It starts Koin,
 * loads further modules depending on internal settings, and then creates eager instances. If OS
 * integration startup tasks report completion, it returns a stub that asks to exit; otherwise it
 * configures rendering, launches flow collectors on the shared scope, builds the tray icon and
 * hotkey, and returns a NativeApi.
 */
@file:JvmName("ToolboxApp")
@file:JvmMultifileClass

package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.cleanupLogsFolder
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.coreModuleWithoutGatewayIntegration
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.extension.extensionIntegrationModule
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.intellij.IntelliJLocalizer
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.moveLinuxCache
import com.jetbrains.toolbox.network.CertificateManagerImpl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.UntrustedCertificateHandler
import com.jetbrains.toolbox.platform.CpuArch
import com.jetbrains.toolbox.platform.Platform
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.shell.ShellEnvironmentImpl
import com.jetbrains.toolbox.tbe.test.access.isTbeTestAccessShouldBeIncluded
import com.jetbrains.toolbox.tbe.test.access.tbeTestAccess
import com.jetbrains.toolbox.ui.SnackbarManagerImpl
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.desktop.tray.TrayIcon
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.userIdOnMachine
import com.jetbrains.toolbox.validation.FileSystemWithThreadValidation
import java.util.Locale
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import okio.FileSystem
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/**
 * inDebugWithoutLauncher is true only for a snapshot build run with the debug flag and
 * TOOLBOX_DEBUG_WITHOUT_LAUNCHER set to exactly "true". When true, the tray icon reports no
 * installation and no global hotkey is registered.
 */
fun createToolboxServices(
  commandLine: CommandLine,
  inDebugWithoutLauncher: Boolean = Build.isSNAPSHOT && commandLine.isDebug &&
    System.getenv("TOOLBOX_DEBUG_WITHOUT_LAUNCHER") == "true",
): AppNativeApi {
  // kotlinx.coroutines reads these properties when its schedulers are first initialized. They must
  // be set before anything touches Dispatchers.IO or Dispatchers.Default, which is why they come
  // first.
  System.setProperty("kotlinx.coroutines.io.parallelism", "256")
  System.setProperty("kotlinx.coroutines.scheduler.core.pool.size", "2")
  System.setProperty("kotlinx.coroutines.scheduler.keep.alive.sec", "10")
  System.setProperty("kotlinx.coroutines.scheduler.blocking.parallelism", "64")
  System.setProperty("kotlinx.coroutines.default.parallelism", "64")

  Logger.debug("Command line: $commandLine, pid: ${OS.PID}")

  moveLinuxCache()
  // mkdirs creates any missing parents and returns false if the directory already exists; the
  // result is ignored. The settings, storage and cache paths registered below resolve inside these
  // two locations.
  StandardPaths.toolboxDataLocation.toFile().mkdirs()
  StandardPaths.toolboxCacheLocation.toFile().mkdirs()

  val appModule = module {
    single<EuaConfig> {
      EuaConfig(
              propertyName = "eua_accepted_version",
              registryKeyName = "JetBrains.Accepted.eua",
              resourceFileName = "eua.html",
              needsAnalyticsAcceptance = false
      )
    }

    // SupervisorJob keeps one failing child coroutine from cancelling its siblings. The
    // CoroutineExceptionHandler is looked up from another module, so this single only resolves
    // once that module is loaded.
    single<CoroutineContext> {
      val mainLoop = (SupervisorJob() + Dispatchers.IO)
      mainLoop + get<CoroutineExceptionHandler>()
    }
    // Because this is a single, every get<CoroutineScope>() returns this one scope. All listeners
    // launched below therefore share its job and exception handler.
    single<CoroutineScope> { CoroutineScope(get<CoroutineContext>()) }
    single<Clock> { Clock.System }

    single<FileSystem> {
      FileSystemWithThreadValidation(FileSystem.SYSTEM)
    }
    single<com.jetbrains.toolbox.common.platform.OS.Type> { com.jetbrains.toolbox.common.platform.OS.type }
    single<CpuArch> { Platform.cpuArch }
    single<BuildNumber> { Build.buildNumber }
    single<WellKnownPaths> { StandardPaths }

    single { UIGlobalState() }

    // Several path singletons share the same type, so each is registered under a name. Consumers
    // must request them with the matching named qualifier, or Koin cannot tell them apart.
    single(named("settings")) { get<WellKnownPaths>().toolboxDataLocation.resolve(".settings.json") }
    single(named("storage")) { get<WellKnownPaths>().toolboxDataLocation.resolve(".storage.json") }
    single(named("accounts")) { get<WellKnownPaths>().toolboxDataLocation.resolve("accounts.json") }
    single(named("log")) { logsDirectory.resolve("toolbox.log") }
    single(named("cacerts")) { get<WellKnownPaths>().toolboxDataLocation.resolve("cacerts") }
    single(named("imageCache")) { get<WellKnownPaths>().toolboxCacheLocation.resolve("icons.txt") }
    single(named("channelDirectory")) { get<WellKnownPaths>().toolboxDataLocation.resolve("channels") }
    single(named("internalToolsDirectory")) {
      get<WellKnownPaths>().toolboxDataLocation.resolve("internal-tools")
    }
    single(named("pluginDataDirectory")) { StandardPaths.pluginDataPath }
    single(named("portsDirectory")) {
      get<WellKnownPaths>().toolboxCacheLocation.resolve("ports")
    }
    // userIdOnMachine is evaluated lazily, on the first request for this qualifier, and the result
    // is then reused.
    single(named("userId")) {
      userIdOnMachine()
    }

    single<CommandLine> { commandLine }

    single {
      SnackbarManagerImpl(get())
    } bind SnackbarManager::class

    // The navigate callback launches onWindowActivated on the shared scope, with this@single as
    // the Koin scope. It logs an activation counter and sets windowShown to true. hide logs the
    // matching deactivation and clears windowShown.
    single<ToolboxUi> {
      ToolboxUi(
              navigate = { _ ->
                get<CoroutineScope>().launch { onWindowActivated(this@single) }
                get<StatisticsManager>().logger.log(Fus.Counters.Performance.windowActivated)
                get<UIGlobalState>().windowShown = true
              },
              hide = {
                Logger.info("Window hidden")
                get<StatisticsManager>().logger.log(Fus.Counters.Performance.windowDeactivated)
                get<UIGlobalState>().windowShown = false
              },
              themeManager = get(),
              applicationManager = get(),
              toolManager = get(),
              accountManager = get(),
              osIntegrationManager = get(),
              snackbarManager = get(),
              settingsManager = get(),
              storageManager = get(),
              endUserAgreementManager = get(),
              downloadManager = get(),
              statisticsManager = get(),
              enterpriseConfigManager = get(),
              serviceManager = get(),
              onboardingManager = get(),
              shellLaunchersDirectoryManager = get(),
              shellLauncherNameValidator = get(),
              processLauncher = get(),
              toolLauncher = get(),
              uiGlobalState = get(),
              i18nManagerModern = get(),
              toolViewManager = get(),
              toolboxAppViewManager = get(),
              projectViewManager = get(),
              toolStatusManager = get(),
              heapdumpExceptionCollector = get(),
              exitTrigger = get(),
              appCoroutineScope = get(),
      )

    }
  }

  // startKoin registers a global Koin context, and Koin rejects a second start within the same
  // process. The test-access module is added only when isTbeTestAccessShouldBeIncluded returns
  // true.
  val koin = startKoin {
    val moduleList = mutableListOf(appModule, mainModule)
    if (isTbeTestAccessShouldBeIncluded()) {
      moduleList.add(tbeTestAccess)
    }
    modules(
      moduleList
    )
  }.koin

  val exitTrigger = koin.scopeRegistry.rootScope.get<ExitTrigger>()
  
  // Settings are read before the core module is loaded because the browserIntegration flag decides
  // below whether the extension module is loaded. The cast assumes the stored settings are
  // SelfSettings.
  val selfSettingsManager = koin.scopeRegistry.rootScope.get<SettingsManagerImpl>()
  val settings = selfSettingsManager.settings.value as SelfSettings
  val internalSettings = settings.internal

  koin.loadModules(listOf(coreModuleWithoutGatewayIntegration))

  if (internalSettings.browserIntegration) {
    koin.loadModules(listOf(extensionIntegrationModule))
  }
  
  // Eager instances are created only after every loadModules call. This ensures eager singletons
  // from the late-loaded modules are built too.
  koin.createEagerInstances()

  val ui = koin.scopeRegistry.rootScope.get<ToolboxUi>()
  val uiGlobalState = koin.scopeRegistry.rootScope.get<UIGlobalState>()

  val snackbarManager = koin.scopeRegistry.rootScope.get<SnackbarManager>()

  val applicationManager = koin.scopeRegistry.rootScope.get<ApplicationManager>()
  val i18n = koin.scopeRegistry.rootScope.get<I18nManagerImpl>()
  val remotes = koin.scopeRegistry.rootScope.get<RemoteApplicationsAccess>()
  val statisticsManager = koin.scopeRegistry.rootScope.get<StatisticsManagerImpl>()
  val osIntegrationManager = koin.scopeRegistry.rootScope.get<OSIntegrationManager>() as OSIntegrationManagerImpl
  val accountManager = koin.scopeRegistry.rootScope.get<AccountManager>()
  val downloadManager = koin.scopeRegistry.rootScope.get<DownloadManager>()

  val toolManager = koin.scopeRegistry.rootScope.get<ToolManager>()

  // When performStartupTasks returns true, this process only did system integration. The returned
  // stub makes shouldExitAfterInit true and ignores all other calls. Any throwable is logged, and
  // startup continues down the normal UI path.
  try {
    if (osIntegrationManager.performStartupTasks(selfSettingsManager)) {
      Logger.info("Integrated into system")
      Logger.debug("osIntegrationManager started from: ${OS.PID}")
      return object : AppNativeApi {
        override fun shouldExitAfterInit(): Boolean = true
        override fun handleMessageFromSecondInstance(args: Array<out String>): String = ""

        override fun handleUrl(url: String) = Unit
        override fun openWindow() = Unit
      }
    }
  } catch (t: Throwable) {
    Logger.error(t, "Failed to perform startup tasks")
  }

  // Both run before the tray icon and window are created below, so rendering properties are
  // already in place.
  configureSkiko(commandLine, selfSettingsManager)
  configureGateway(commandLine, selfSettingsManager)

  val scheduler = koin.scopeRegistry.rootScope.get<BackgroundTaskScheduler>()
  // Reporting of user account states is handed to the shared background scheduler with a
  // one-second duration.
  scheduler.runAndSchedule(1.seconds) {
    statisticsManager.reportUserStates(accountManager)
  }

  val listenerScope = koin.scopeRegistry.rootScope.get<CoroutineScope>()

  listenerScope.launch {
    toolManager.model.collectLatest(reportToolModelChanges(statisticsManager))
  }
  statisticsManager.startCollectingToolActions(toolManager)

  listenerScope.launch {
    koin.scopeRegistry.rootScope.get<SnackbarManagerImpl>().results.collect(snackbarResultCollector(statisticsManager))
  }

  // Language auto-selection happens only until technical onboarding is finished. The first
  // supported language matches on an equal locale, or on the same language when its country is
  // empty or equals the Simplified Chinese country. For example, a system locale of zh_TW with a
  // supported zh_CN locale matches, because the countries compare CN to CN and the languages are
  // both zh. If nothing matches, the result is EN, and EN is never written, so the settings stay
  // untouched.
  if (!koin.scopeRegistry.rootScope.get<OnboardingManager>().technicalOnboardingFinished.value) {
    val systemLocale = Locale.getDefault()
    val language =
      selfSettingsManager.settings.value.supportedLanguages.firstOrNull { lang ->
          val locale = lang.locale
          locale == systemLocale || ((locale.country.isNullOrEmpty() || locale.country == Locale.SIMPLIFIED_CHINESE.country) && systemLocale.language == locale.language)
      }
              ?: UILanguage.EN
    if (language != UILanguage.EN) {
      selfSettingsManager.updateSettings { it.copy(ui = it.ui.copy(language = language)) }
    }
  }

  koin.scopeRegistry.rootScope.get<ShellEnvironmentImpl>().init()

  // Inside this one coroutine, the remote feed update finishes before the last-started build
  // number is checked.
  applicationManager.launch {
    remotes.updateRemoteFeed()

    koin.scopeRegistry.rootScope.get<StorageManager>().checkLastStartedVersion()
  }

  applicationManager.launch {
    i18n.state.collectLatest(applicationLocaleListener(applicationManager))
  }

  listenerScope.launch {
    remotes.remoteFeed.collectLatest(remoteFeedListener(i18n, downloadManager, accountManager))
  }

  listenerScope.launch {
    // onChange passes each settings change to a listener that can touch OS integration, statistics
    // and tools.
    selfSettingsManager.settings.onChange(settingsChangeListener(osIntegrationManager, selfSettingsManager, statisticsManager, toolManager))
  }

  listenerScope.launch {
    val updateRefresher = koin.scopeRegistry.rootScope.get<ProjectRefreshTrigger>()
    val checkingForUpdates = koin.scopeRegistry.rootScope.get<ApplicationsRefresher>().checkingForUpdates
    // Only true values of checkingForUpdates reach the project refresh. collectLatest cancels a
    // refresh that is still running when a newer true value arrives.
    checkingForUpdates
      .filter { it }
      .collectLatest(projectRefreshOnUpdates(updateRefresher))
  }

  // togglePopup shows or hides the window at the location the tray reports. quit routes through
  // the ExitTrigger instead of exiting directly.
  val trayIcon = TrayIcon(
    installationFound = !inDebugWithoutLauncher,
    themeManager = koin.scopeRegistry.rootScope.get(),
    uiGlobalState = uiGlobalState,
    scope = listenerScope,
    i18n = i18n,
    togglePopup = { location, forceShow -> ui.toggleWindowVisibility(location, forceShow = forceShow) },
    quit = { exitTrigger.triggerExit("Tray Icon Quit callback invoked") },
  )

  listenerScope.launch {
    var previousState: UIModalState = UIModalState.Normal

    // Normal is passed as the starting previous state. The listener receives the value and not
    // this variable itself.
    uiGlobalState.state.collectLatest(trayIconStateListener(previousState, ui, trayIcon))
  }

  listenerScope.launch {
    // Two collectors share the same event flow. This one uses collectLatest, so a new event
    // cancels handling that is still running; the next one uses collect and handles every event in
    // turn.
    uiGlobalState.events
    .collectLatest(windowEventListener(listenerScope, ui, snackbarManager, selfSettingsManager))
  }

  listenerScope.launch {
    uiGlobalState.events
    .collect(windowEventCollector(ui))
  }

  // Unless started minimized, the window is forced visible at the tray location after a 500 ms
  // delay.
  if (!commandLine.isMinimize) {
    listenerScope.launch {
      delay(500.milliseconds)
      trayIcon.withLocation { position ->
        ui.toggleWindowVisibility(position = position, forceShow = true)
      }
    }
  }

  SwingUtilities.invokeLater {
    // Touches the context class loader on the event dispatch thread
    Thread.currentThread().contextClassLoader
  }

  // The hotkey takes its initial binding from the current settings. The collector then reapplies
  // the binding on every settings emission.
  if (!inDebugWithoutLauncher) {
    val hotkey = GlobalHotkey(trayIcon) {
      Logger.info("Global hotkey invoked")
      trayIcon.withLocation { position ->
        ui.toggleWindowVisibility(position = position, forceShow = true)
      }
    }
    hotkey.hotkey = selfSettingsManager.settings.value.ui.hotkey
    listenerScope.launch {
      selfSettingsManager.settings.collect(hotkeyCollector(hotkey))
    }
  }

  applicationManager.launch {
    logsDirectory.toFile().cleanupLogsFolder()
  }

  listenerScope.launch {
    koin.scopeRegistry.rootScope.get<IntelliJLocalizer>().reapplyLocalizationAutomatically(toolManager)
  }

  val fileSystemWatcher = koin.scopeRegistry.rootScope.get<FileSystemWatcher>()
  // Settings and enterprise config files share one FileSystemWatcher instance.
  selfSettingsManager.watchSettingsFileForChanges(fileSystemWatcher)

  val enterpriseConfigManager = koin.scopeRegistry.rootScope.get<EnterpriseConfigManager>()
  enterpriseConfigManager.watchConfigFilesForChanges(fileSystemWatcher)

  val untrustedCertHandler = koin.scopeRegistry.rootScope.get<UntrustedCertificateHandler>()
  listenerScope.launch {
    val certificateManager = koin.scopeRegistry.rootScope.get<CertificateManagerImpl>()
    // Each pending untrusted certificate prompt is collected in turn and handed to a collector
    // that has access to UI state, snackbars and the certificate manager.
    untrustedCertHandler.pendingUntrustedCertificatePrompts
    .collect(
    untrustedCertificateCollector(uiGlobalState, snackbarManager, certificateManager, untrustedCertHandler)
    )
  }

  val nativeApi = NativeApi(
      isExperimental = false,
      enterpriseIntelliJAuthManager = koin.scopeRegistry.rootScope.get(),
      protocolHandler = koin.scopeRegistry.rootScope.get(),
      coroutineScope = listenerScope,
      showWelcomeScreen = {
          trayIcon.withLocation { position ->
              try {
                  // The navigator may not be initialized yet. In that case the property access
                  // throws UninitializedPropertyAccessException, and the window is toggled without
                  // a target screen.
                  ui.toggleWindowVisibility(position, ui.navigator.current.value)
              } catch (e: UninitializedPropertyAccessException) {
                  ui.toggleWindowVisibility(position)
              }
          }
      },
  )

  // Arguments are logged only after blurTokens has processed them, then handed to the NativeApi
  // with false as the second argument.
  if (commandLine.arguments.isNotEmpty()) {
    Logger.info("Processing command line args: ${nativeApi.blurTokens(commandLine.arguments)}")
    nativeApi.handleCommandLineArguments(commandLine.arguments, false)
  }
  // A self-check run exits with status 0 once full initialization has succeeded, without returning
  // to the launcher.
  if (commandLine.isSelfCheck) {
    exitProcess(0)
  }

  return nativeApi
}

/**
 * A graphics API given on the command line is first persisted into internal settings, with this
 * inside apply being that value. The setting is then read back, so a previously stored choice also
 * applies. Default leaves skiko.renderApi unset, so Skiko chooses its own API.
 */
fun configureSkiko(commandLine: CommandLine, settingsManager: SettingsManager) {
  commandLine.graphicsApi?.apply {
    updateInternalSettings(settingsManager) {
      it.copy(graphicsApi = this)
    }
  }

  val graphicsApi = (settingsManager.settings.value as SelfSettings).internal.graphicsApi
  if (graphicsApi != GraphicsApi.Default) {
    System.setProperty("skiko.renderApi", graphicsApi.skikoName)
  }

  System.setProperty("skiko.win.exception.handler.enabled", "true");

  if (com.jetbrains.toolbox.common.platform.OS.isLinux) {
    System.setProperty("skiko.linux.autodpi", "true");
  }
}

fun configureGateway(commandLine: CommandLine, settingsManager: SettingsManager) {
}

/**
 * Navigation failures from an uninitialized navigator are swallowed. The window is still forced
 * visible on the requested screen at the tray location.
 */
private fun navigateAndShow(ui: ToolboxUi, screen: Screen, trayIcon: TrayIcon) {
  try {
    ui.navigator.navigate(screen)
  } catch (e: UninitializedPropertyAccessException) {
  }
  trayIcon.withLocation {
    ui.toggleWindowVisibility(it, screen, forceShow = true)
  }
}

/**
 * The stored build number changes only when it differs from the running build and the build is not
 * a snapshot. Snapshot builds therefore never record themselves as last started.
 */
internal fun StorageManager.checkLastStartedVersion() {
  if (storage.value.lastStartedBuildNumber != Build.buildNumber && !Build.isSNAPSHOT) {
    storage.update { it.copy(lastStartedBuildNumber = Build.buildNumber) }
  }
}
