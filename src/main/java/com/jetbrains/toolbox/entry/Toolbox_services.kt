/*
 * Builds the dependency container and starts the application: a small bootstrap module supplies
 * paths, file systems and build metadata, then either a reduced install-mode container or a full
 * container is created from it. For the full container, command-line options are first written
 * into settings and storage, and the OS integration startup tasks then decide whether to stop
 * early. Otherwise background tasks and listeners are launched, and an application object is
 * returned whose UI setup is held as a callback rather than run here. The steps share state
 * through Koin singletons, the settings and storage flows, and the one CoroutineScope resolved
 * from the container, on which every listener is launched.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.app.daemon.openssh.SshOutputDump
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildMetadata
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.blurTokens
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.desktop.threading.adjustEdtPriority
import com.jetbrains.toolbox.desktop.threading.initPrimordialDispatcher
import com.jetbrains.toolbox.desktop.threading.invokeLaterIfNeeded
import com.jetbrains.toolbox.desktop.threading.isEnvironmentHeadless
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.currentProcessPid
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.intellij.IntelliJLocalizer
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.linux.dbus.initDBus
import com.jetbrains.toolbox.log.LogFlusher
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.CertificateManagerImpl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.UntrustedCertificateHandler
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.shell.ShellEnvironmentImpl
import com.jetbrains.toolbox.tbe.test.access.api.isTbeTestAccessEnabled
import com.jetbrains.toolbox.ui.freezedetect.FreezeDetectorNotifier
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.window.ComposeWindowsService
import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.ui.window.TrayWidget
import com.jetbrains.toolbox.ui.window.TrayWidgetPreloader
import com.jetbrains.toolbox.ui.window.WindowStateManager
import com.jetbrains.toolbox.validation.FileSystemWithThreadValidation
import com.jetbrains.toolbox.webserver.Webserver
import java.nio.file.FileSystems
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlin.system.exitProcess
import kotlin.time.Clock
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import org.koin.core.Koin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/**
 * Default wiring: settings live in .settings.json under the data location, and the okio system
 * file system is wrapped in FileSystemWithThreadValidation before being registered.
 */
val defaultBootstrapDependencies: ToolboxApplicationBootstrapDependencies = ToolboxApplicationBootstrapDependencies(
    wellKnownPaths = StandardPaths,
    pathToSettings = StandardPaths.toolboxDataLocation.resolve(".settings.json"),
    fileSystem = FileSystemWithThreadValidation(FileSystem.SYSTEM),
    nioFileSystem = FileSystems.getDefault()
)

/**
 * Creates the module with the instances that are needed before the application starts running.
 */
private fun createBootstrap(
    bootstrapDependencies: ToolboxApplicationBootstrapDependencies,
    buildMetadata: BuildMetadata
): Module {
    // The data and cache directories are created on every call, before any singleton is resolved.
    // They always come from StandardPaths, whatever bootstrapDependencies.wellKnownPaths holds,
    // and mkdirs returns false rather than throwing when a directory exists or cannot be made.
    StandardPaths.toolboxDataLocation.toFile().mkdirs()
    StandardPaths.toolboxCacheLocation.toFile().mkdirs()

    // Each single just returns the instance it was handed. The settings path has the qualifier
    // "settings" so that other okio.Path bindings cannot be mistaken for it.
    return module {
        single<WellKnownPaths> { bootstrapDependencies.wellKnownPaths }
        single<okio.Path>(named("settings")) { bootstrapDependencies.pathToSettings }
        single<FileSystem> { bootstrapDependencies.fileSystem }
        single<java.nio.file.FileSystem> { bootstrapDependencies.nioFileSystem }
        single<BuildMetadata> { buildMetadata }
    }
}

/**
 * The entry point for starting Toolbox App.
 * Pass in the desired dependencies. Pick from default, or create more appropriate ones.
 *
 * @return [ToolboxApplicationCreationResult.Success] in normal execution cases,
 *   or [ToolboxApplicationCreationResult.ShouldExit] when the application
 *   was started in such a way that it should not start the UI thread, but
 *   rather exit immediately (for example when executing the 'install' command)
 */
fun createToolboxApplication(
    commandLine: CommandLine,
    bootstrapDependencies: ToolboxApplicationBootstrapDependencies,
    buildMetadata: BuildMetadata,
    additionalKoinModules: List<Module> = emptyList(),
    pluginApiClassLoader: ClassLoader = Thread.currentThread().contextClassLoader,
    submitExceptionsToAnalyzer: Boolean = false
): ToolboxApplicationCreationResult {
    Logger.info("Command line: $commandLine, pid: $currentProcessPid")

    val bootstrap = createBootstrap(bootstrapDependencies, buildMetadata)

    // D-Bus is set up before either container is built, so any service created during container
    // setup or startup can already use it.
    if (Os.isLinux) {
        initDBus()
    }

    // Install mode skips performInitialConfiguration but still runs the OS integration startup
    // tasks below. It always ends with ShouldExit, because shouldExit is forced to true.
    val koin = if (commandLine.isInstallMode) {
        ToolboxContainerCreator.createToolboxInstallModeContainer(
            bootstrap,
            commandLine
        )
    } else {
        ToolboxContainerCreator.createFullToolboxContainer(
            bootstrap = bootstrap,
            commandLine = commandLine,
            pluginApiClassLoader = pluginApiClassLoader,
            additionalKoinModules = additionalKoinModules,
            submitExceptionsToAnalyzer = submitExceptionsToAnalyzer
        ).also {
            // Runs inside also so that command-line settings are already stored when
            // performStartupTasks reads SettingsManager.
            performInitialConfiguration(it, commandLine)
        }
    }

    // Declared outside the try and assigned once inside it. This compiles because exitProcess
    // returns Nothing, so the catch branch never falls through with shouldExit unassigned.
    val shouldExit: Boolean
    try {
        // The cast expects the implementation class. If it fails, the exception reaches the catch
        // below like any other startup failure.
        val osIntegrationManager = koin.get<OSIntegrationManager>() as OSIntegrationManagerImpl
        // perform the OS integration startup tasks (they record a failed update in the settings)
        val defaultShouldExit = osIntegrationManager.performStartupTasks(koin.get<SettingsManager>())
        // Example: in install mode the result is true even if performStartupTasks returned false.
        // In a normal launch, that method's answer alone decides.
        shouldExit = commandLine.isInstallMode || defaultShouldExit
    } catch (startupFailure: Throwable) {
        Logger.error(startupFailure, "Failed to perform startup tasks")
        // Any Throwable ends the JVM here with status 160, so callers never see a result for a
        // failed startup.
        exitProcess(160)
    }

    if (shouldExit) {
        // Logs are flushed only when test access is enabled, just before an early exit.
        if (isTbeTestAccessEnabled()) {
            LogFlusher.forceFlush()
        }
        return ToolboxApplicationCreationResult.ShouldExit
    }

    // Background tasks and listeners start only for a full container that is not exiting.
    performStartupActivities(koin)

    // performUiInit is captured, not called, so the UI wiring runs only when
    // ToolboxApplicationImpl invokes the callback.
    val toolboxApplication = ToolboxApplicationImpl(koin) {
        performUiInit(koin, commandLine)
    }

    // Arguments are handled as this instance's own (fromSecondInstance = false). A non-zero result
    // is only logged, and startup continues regardless.
    if (commandLine.arguments.isNotEmpty()) {
        Logger.info("Processing command line args: ${commandLine.arguments.blurTokens()}")
        val result = toolboxApplication.handleCommandLineArguments(
            commandLine = commandLine,
            fromSecondInstance = false
        )
        if (result.result != 0) {
            Logger.warn("Handling command line args finished with exit code ${result.result}")
        }
    }

    // make sure the webserver is instantiated
    koin.get<Webserver>()

    // A self-check stops after the arguments were handled and the webserver was created. It skips
    // the UI launch and markStartupComplete.
    if (commandLine.isSelfCheck) {
        return ToolboxApplicationCreationResult.ShouldExit
    }

    val lifecycleTracker = koin.get<AppLifecycleTracker>()
    if (!commandLine.isHeadless()) {
        // Blocks the calling thread on the container's CoroutineContext until uiLaunch finishes. A
        // false result returns ShouldExit without marking startup complete.
        val success = runBlocking(koin.get<CoroutineContext>()) {
            lifecycleTracker.uiLaunch()
        }

        if (!success) {
            return ToolboxApplicationCreationResult.ShouldExit
        }
    }

    // Headless launches skip uiLaunch and come straight here.
    lifecycleTracker.markStartupComplete(true)

    return ToolboxApplicationCreationResult.Success(toolboxApplication)
}

/**
 * Builds the same bootstrap and the install-mode container, then returns only the container. There
 * is no D-Bus setup, no command-line configuration, no startup task and no listener.
 */
fun createKoinWhenAgentRunning(
    commandLine: CommandLine,
    bootstrapDependencies: ToolboxApplicationBootstrapDependencies,
    buildMetadata: BuildMetadata
): Koin {
    val bootstrap: Module = createBootstrap(bootstrapDependencies, buildMetadata)
    return ToolboxContainerCreator.createToolboxInstallModeContainer(
        bootstrap,
        commandLine
    )
}

/**
 * Order matters: snapshot builds turn off installAutomatically first, and configureAutoUpdate runs
 * last, so an explicit command-line value replaces that default.
 */
private fun performInitialConfiguration(koin: Koin, commandLine: CommandLine) {
    // initialize the primordial EDT dispatcher
    initPrimordialDispatcher()

    val selfSettingsManager = koin.get<SettingsManagerImpl>()
    if (Build.isSNAPSHOT) {
        selfSettingsManager.updateSettings { it.copy(update = it.update.copy(installAutomatically = false)) }
    }

    val euaManager = koin.get<EndUserAgreementManager>()
    val storageManager = koin.get<StorageManager>()

    configureEUA(commandLine, selfSettingsManager, euaManager)

    configureOnboarding(commandLine, storageManager)

    configureSkiko(commandLine, selfSettingsManager)

    configureAutoUpdate(commandLine, selfSettingsManager)
}


/**
 * A graphics API given on the command line is saved into internal settings, so later launches keep
 * it. The value is then read back from settings, which means an earlier saved choice applies when
 * no option is given.
 */
private fun configureSkiko(commandLine: CommandLine, selfSettingsManager: SettingsManager) {
    commandLine.graphicsApi?.let { graphicsApi ->
        selfSettingsManager.updateInternalSettings { it.copy(graphicsApi = graphicsApi) }
    }

    val graphicsApi = selfSettingsManager.settings.value.internal.graphicsApi
    Logger.info("Renderer: $graphicsApi")
    // With GraphicsApi.Default, skiko.renderApi is left unset. These properties are set during
    // initial configuration, before performUiInit creates any window.
    if (graphicsApi != GraphicsApi.Default) {
        System.setProperty("skiko.renderApi", graphicsApi.skikoName)
    }
    System.setProperty("skiko.win.exception.handler.enabled", "true")
    if (Os.isLinux) {
        System.setProperty("skiko.linux.autodpi", "true")
    }
}

/**
 * Command-line options here can only record an accepted agreement version or turn statistics on.
 * Nothing here turns statistics off.
 */
private fun configureEUA(
    commandLine: CommandLine,
    selfSettingsManager: SettingsManager,
    euaManager: EndUserAgreementManager
) {

    commandLine.euaVersionAccepted?.let {
        Logger.debug("EUA version accepted using command-line parameter")
        euaManager.lastAccepted = it
    }

    // isStatisticsAllowed is nullable, so both null and false leave the stored statistics setting
    // as it is.
    if (commandLine.isStatisticsAllowed == true) {
        Logger.debug("Feature usage statistics enable using command-line parameter")
        selfSettingsManager.updateSettings { it.copy(statistics = it.statistics.copy(enabled = true)) }
    }
}

private fun configureOnboarding(
    commandLine: CommandLine,
    storageManager: StorageManager
) {
    // The option can only mark onboarding finished. A false value never resets it.
    if (commandLine.isOnboardingFinished) {
        storageManager.storage.update { it.copy(onboarding = Onboarding.finished) }
    }
}

/**
 * null leaves the setting alone, while both true and false are written, replacing the snapshot
 * default set earlier.
 */
private fun configureAutoUpdate(commandLine: CommandLine, selfSettingsManager: SettingsManager) {
    commandLine.autoUpdate?.let { autoUpdate ->
        Logger.debug("Setting auto-update to $autoUpdate using command-line parameter")
        selfSettingsManager.updateSettings {
            it.copy(update = it.update.copy(installAutomatically = autoUpdate))
        }
    }
}

/**
 * Resolves the services, schedules the periodic tasks and launches the collectors on
 * listenerScope. It returns without waiting for any of them, so they run alongside the rest of
 * startup.
 */
private fun performStartupActivities(koin: Koin) {
    val osIntegrationManager = koin.get<OSIntegrationManager>() as OSIntegrationManagerImpl
    val selfSettingsManager = koin.get<SettingsManagerImpl>()
    val storageManager = koin.get<StorageManager>()
    val statisticsManager = koin.get<StatisticsManagerImpl>()
    val accountManager = koin.get<AccountManager>()
    val toolManager = koin.get<ToolManager>()
    val backgroundTaskScheduler = koin.get<BackgroundTaskScheduler>()
    val intellijPreferenceManager = koin.get<IntellijPreferenceManager>()
    val shellEnvironment = koin.get<ShellEnvironmentImpl>()
    val projectRefreshTrigger = koin.get<ProjectRefreshTrigger>()
    val applicationsRefresher = koin.get<ApplicationsRefresher>()
    val intellijLocalizer = koin.get<IntelliJLocalizer>()
    val fileSystemWatcher = koin.get<FileSystemWatcher>()
    val enterpriseConfigManager = koin.get<EnterpriseConfigManager>()
    val listenerScope = koin.get<CoroutineScope>()
    val downloadManager = koin.get<DownloadManager>()
    val sshOutputDump = koin.get<SshOutputDump>()
    val toolCleanupManager = koin.get<ToolCleanupManager>()

    // Runs the download cleanup and user-state report once after a one-second delay, then keeps it
    // on the scheduler.
    backgroundTaskScheduler.runAndSchedule(
        delay = 1.seconds,
        body = cleanupDownloadsAndReportUserStatesTask(downloadManager, statisticsManager, accountManager)
    )

    val delayMin = 1.minutes
    val delayMax = 2.minutes
    // Relaxed schedule: the SSH output cleanup repeats at intervals between one and two minutes.
    backgroundTaskScheduler.scheduleRepeatingTask(
        scope = listenerScope,
        schedule = BackgroundTaskScheduler.TaskSchedule.Relaxed(delayMin, delayMax),
        body = sshOutputCleanupTask(sshOutputDump)
    )

    // Clean up tools every 1-2 days after a 5-minute warmup period
    backgroundTaskScheduler.scheduleRepeatingTask(
        scope = listenerScope,
        schedule = BackgroundTaskScheduler.TaskSchedule.Relaxed(1.days, 2.days),
        warmupPeriod = 5.minutes,
        body = refreshToolsMarkedForDeletionTask(toolManager, toolCleanupManager)
    )

    listenerScope.launch(block = toolStatusStatisticsTask(toolManager, statisticsManager))

    statisticsManager.startCollectingToolActions(toolManager)

    listenerScope.launch(
        block = regionStatisticsTask(intellijPreferenceManager, statisticsManager)
    )

    //detect language only on the first run
    if (!storageManager.storage.value.onboarding.isTechnicalOnboardingFinished()) {
        val systemLanguage = Locale.getDefault()
        val detectedLanguage = selfSettingsManager.settings.value.supportedLanguages.firstOrNull { language ->
            val languageLocale = language.locale
            when {
                languageLocale == systemLanguage -> true
                !languageLocale.country.isNullOrEmpty() && languageLocale.country != Locale.SIMPLIFIED_CHINESE.country -> false
                else -> systemLanguage.language == languageLocale.language
            }
        } ?: UILanguage.EN

        // English is never written, so when no entry matches, the stored language stays as it was.
        if (detectedLanguage != UILanguage.EN) {
            selfSettingsManager.updateSettings { it.copy(ui = it.ui.copy(language = detectedLanguage)) }
        }
    }

    shellEnvironment.scheduleInit()

    listenerScope.launch(block = lastStartedVersionCheckTask(storageManager))

    listenerScope.launch(block = selfSettingsObserverTask(selfSettingsManager, osIntegrationManager, statisticsManager, toolManager))

    listenerScope.launch(block = projectRefreshTask(applicationsRefresher, projectRefreshTrigger))

    listenerScope.launch(block = logsFolderCleanupTask())

    listenerScope.launch(block = ideLocalizationTask(intellijLocalizer, toolManager))

    // Settings and enterprise configuration files are watched from here on, so edits made on disk
    // reach the running application.
    selfSettingsManager.watchSettingsFileForChanges(fileSystemWatcher)

    enterpriseConfigManager.watchConfigFilesForChanges(fileSystemWatcher)

    //start tray widget
    koin.get<TrayWidget>()
}

/**
 * Runs once the application invokes the callback given in createToolboxApplication. It launches UI
 * listeners on the shared scope, starts window services when a display exists and decides how the
 * first window appears.
 */
private fun performUiInit(koin: Koin, commandLine: CommandLine) {
    val listenerScope = koin.get<CoroutineScope>()
    val storageManager = koin.get<StorageManager>()
    val i18n = koin.get<I18nManagerImpl>()
    val selfSettingsManager = koin.get<SettingsManagerImpl>()
    val statisticsManager = koin.get<StatisticsManagerImpl>()
    val downloadManager = koin.get<DownloadManager>()
    val accountManager = koin.get<AccountManager>()
    val remotes = koin.get<RemoteApplicationsAccess>()
    val windowStateManager = koin.get<WindowStateManager>()
    val trayWidget = koin.get<TrayWidget>()
    val mainWindow = koin.get<MainWindowManager>()
    val windowsPool = koin.get<NavigableWindowsPool>()
    val userInteractionService = koin.get<UIGlobalState>()
    val windowManager = koin.get<WindowManager>()
    val snackbarManager = koin.get<SnackbarManager>()
    val composeWindowService = koin.get<ComposeWindowsService>()
    val freezeDetectorNotifier = koin.get<FreezeDetectorNotifier>()

    listenerScope.launch {
        storageManager.storage.collect(
            performUiInitOnboardingCollector(
                windowsPool
            )
        )
    }

    // Listen to the remote feed and the UI language
    listenerScope.launch {
        // combine emits only after the remote feed has a non-null value and settings have emitted.
        // distinctUntilChanged drops settings changes that do not alter the mapped value, and
        // collectLatest cancels an unfinished translation action when a newer pair arrives.
        combine(
            remotes.remoteFeed.filterNotNull(),
            selfSettingsManager.settings.map(performUiInitMap()).distinctUntilChanged(),
            performUiInitCombiner()
        ).collectLatest(
            performUiInitTranslationAction(
                i18n,
                downloadManager,
                accountManager
            )
        )
    }

    listenerScope.launch {
        // The seed is a pair with Normal in both slots. It is cast to UIModalState so the
        // accumulator type is the base type and the fold can hold any later state.
        userInteractionService.state
            .runningFold((UIModalState.Normal as UIModalState).let { it to it }, performUiInitModalStateFold())
            .collectLatest(
                performUiInitModalStateAction(
                    windowsPool,
                    trayWidget
                )
            )
    }

    listenerScope.launch {
        // Receives both the long-lived listenerScope and this coroutine's own scope, which
        // collectLatest cancels when a newer event replaces the handler.
        userInteractionService.events
            .collectLatest(
                performUiInitUiEventAction(
                    listenerScope,
                    windowsPool,
                    snackbarManager,
                    selfSettingsManager,
                    this,
                    trayWidget,
                    i18n
                )
            )
    }

    // Adjust the priority of the EDT thread
    adjustEdtPriority()

    // The window service and freeze detector start only when the environment has a display.
    if (!isEnvironmentHeadless()) {
        composeWindowService.run()

        freezeDetectorNotifier.run()
    }

    // Handle UI
    val settings = selfSettingsManager.settings.value
    // Example: a normal launch with multiWindowMode restores saved windows. Without it, the tray
    // widget opens after 500 ms. A minimized launch only preloads the widget and shows nothing.
    if (!commandLine.isMinimize) {
        listenerScope.launch {
            if (settings.internal.multiWindowMode) {
                windowStateManager.restoreWindows()
            } else {
                delay(500.milliseconds)
                trayWidget.showTrayWidget()
            }
        }
    } else {
        val trayWidgetPreloader = koin.get<TrayWidgetPreloader>()
        listenerScope.launch {
            trayWidgetPreloader.preloadWidget()
        }
    }

    invokeLaterIfNeeded {
        Thread.currentThread().contextClassLoader
    }

    // listen to settings changes for the tray widget
    if (!isEnvironmentHeadless()) {
        listenerScope.launch {
            // Tray hotkey handling follows settings changes, and collectLatest drops unfinished
            // work on the previous settings value.
            selfSettingsManager.settings.collectLatest(performUiInitHotkeyAction(listenerScope, trayWidget))
        }
    }

    // handle pending untrusted certificate prompts
    val untrustedHandler = koin.get<UntrustedCertificateHandler>()
    // The certificate manager is resolved inside the coroutine, and each pending
    // untrusted-certificate prompt is passed to the window and snackbar managers.
    listenerScope.launch {
        val certificateManager = koin.get<CertificateManagerImpl>()
        untrustedHandler.pendingUntrustedCertificatePrompts.collect(
            performUiInitCertificateCollector(
                windowManager,
                snackbarManager,
                certificateManager,
                untrustedHandler
            )
        )
    }
}

/**
 * Writes the build number only when it differs and the build is not a snapshot. Example: a stored
 * 100 and a release build 101 become 101, while a snapshot build leaves 100 in place.
 */
internal fun StorageManager.checkLastStartedVersion() {
    if (
        storage.value.lastStartedBuildNumber != Build.buildNumber
        && !Build.isSNAPSHOT
    ) {
        storage.update {
            it.copy(lastStartedBuildNumber = Build.buildNumber)
        }
    }
}
