/*
 * Builds the application's whole service graph from the parsed command line and returns the native
 * API object that receives later command-line and protocol requests. Storage, settings and OS
 * integration come first, since OS startup tasks may end startup early with a do-nothing API.
 * Later services take earlier ones through their constructors, sharing one settings manager, UI
 * state, notifier and download manager. Once everything is built, model-update listeners are
 * attached and loading starts in a worker block, then the window, tray icon and hotkey are set up
 * and any initial arguments are dispatched.
 */
@file:JvmName("NativeGUIProcessKt")

package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.feed.ApplicationFeedDownloader
import com.jetbrains.toolbox.feed.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.ApplicationFilters
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationManagerModelBuilder
import com.jetbrains.toolbox.ApplicationManagerModelHolderImpl
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.AutoUpdateManager
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.feed.Capabilities
import com.jetbrains.toolbox.network.CertificateManagerImpl
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CustomNameSettingsModelSectionProvider
import com.jetbrains.toolbox.DetectedApplicationsFeed
import com.jetbrains.toolbox.network.DownloadManagerImpl
import com.jetbrains.toolbox.EndUserAgreementManagerImpl
import com.jetbrains.toolbox.FeedjetManagerImpl
import com.jetbrains.toolbox.FleetProtocolHandler
import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.IntelliJProjectSource
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.IntelliJSettingsModelSectionProvider
import com.jetbrains.toolbox.protocolhandler.InternalModeProtocolHandler
import com.jetbrains.toolbox.JetBrainsAnalyticsImpl
import com.jetbrains.toolbox.protocolhandler.JetBrainsProtocolHandler
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsActiveHandler
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.LocalApplicationsHistoryHolderImpl
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.OSShellLaunchers
import com.jetbrains.toolbox.OSShellLaunchersEvents
import com.jetbrains.toolbox.OSShellLaunchersScriptNameResolver
import com.jetbrains.toolbox.OSShellLaunchersSettingsModelSectionProvider
import com.jetbrains.toolbox.PerformanceMetricsImpl
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.ProjectCache
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.resharper.ReSharperInstaller
import com.jetbrains.toolbox.ReSharperSettingsModelSectionProvider
import com.jetbrains.toolbox.feed.RemoteApplications
import com.jetbrains.toolbox.RemoteFeedItemInstallHandler
import com.jetbrains.toolbox.ui.ResourceLoader
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.SettingsModelSectionProvider
import com.jetbrains.toolbox.SignatureManager
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.settings.StorageManagerImpl
import com.jetbrains.toolbox.theme.ThemeManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UninstallFeedbackHandler
import com.jetbrains.toolbox.UpdateManagerApplicationsFilter
import com.jetbrains.toolbox.UpdateManagerImpl
import com.jetbrains.toolbox.UpdateManagerLocalApplicationsFilter
import com.jetbrains.toolbox.VisualStudioApplicationsFilter
import com.jetbrains.toolbox.VisualStudioProjectSource
import com.jetbrains.toolbox.WorkerThread
import com.jetbrains.toolbox.XZManager
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.accounts.AccountProviderManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProviderManager
import com.jetbrains.toolbox.accounts.SpaceAccountProviderManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProviderManager
import com.jetbrains.toolbox.accounts.jba.JetBrainsAccountConfig
import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.demo.ToolboxWindow
import com.jetbrains.toolbox.enterprise.EnterpriseApplicationHandler
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManagerImpl
import com.jetbrains.toolbox.feed.FeedFilterManagerImpl
import com.jetbrains.toolbox.entry.AppNativeApi
import com.jetbrains.toolbox.feed.FeedLocationProvider
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.i18n.setupLocale
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxyImpl
import com.jetbrains.toolbox.intellij.notifications.IntelliJUpdateNotifier
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.manager.ToolFreshnessManager
import com.jetbrains.toolbox.projects.manager.LocalProjectsManagerImpl
import com.jetbrains.toolbox.projects.manager.SpaceProjectsManagerImpl
import com.jetbrains.toolbox.deviceId
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.userIdOnMachine

import com.jetbrains.toolbox.ui.SnackbarManagerImpl

import java.io.File

import javax.swing.SwingUtilities

import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

import unnamed.TrayIcon

// String constants are kept encoded and decoded once when the file class loads.
private val strings: Array<String> = decodeStrings()

/**
 * Exposed as a static field on the NativeGUIProcessKt class for Java callers. It reads the decoded
 * table, so it must stay declared below strings: top-level properties initialise in source order,
 * and an earlier read would find the table unset.
 */
@JvmField
val SENT_EVENT_LOG_RELATIVE_PATH: String = strings[2]

/**
 * Another relative path read from the decoded table, under the same ordering rule as the field
 * above.
 */
@JvmField
val EVENT_LOG_RELATIVE_PATH: String = strings[18]

/**
 * Every service is created exactly once here and handed by reference to the services that need it,
 * so construction order follows dependencies. On the early startup exit nothing after the OS
 * integration step is built, and the caller gets an API that ignores its arguments.
 */
fun createToolboxServices(commandLine: CommandLine): AppNativeApi {
    // Created first but used only by the application manager much further down.
    val filters = ApplicationFilters(UpdateManagerApplicationsFilter(), VisualStudioApplicationsFilter())
    // The data directory must exist before the storage and settings files beneath it are opened.
    StandardPaths.appLocalDataLocationFile.mkdirs()
    val scheduler = BackgroundTaskScheduler()
    // The install-mode flag is passed through so storage can act differently during an install
    // run.
    val storageManager = StorageManagerImpl(
        StandardPaths.appLocalDataLocationFile.div(strings[6]),
        commandLine.isInstallMode
    )
    val freshnessManager = ToolFreshnessManager(storageManager)
    val keychain = KeychainImpl()
    // Settings rely on storage and the keychain. Nearly every later service receives this same
    // instance.
    val globalPref = SettingsManagerImpl(
        StandardPaths.appLocalDataLocationFile.div(strings[8]),
        storageManager,
        keychain
    )
    val channelSettingsManager = ChannelSettingsManager()
    val endUserAgreementManager = EndUserAgreementManagerImpl()
    val state = UIGlobalState()
    // Notifications are bound to the shared UI state, which also reaches the window, tray icon and
    // account managers.
    val notifications = Notifications.create(state)
    val localApplicationsFeed = LocalApplicationsFeed(globalPref, notifications)
    val progressManager = ProgressManager()
    val enterpriseConfigManager = EnterpriseConfigManagerImpl()
    val certificateManager = CertificateManagerImpl(globalPref, enterpriseConfigManager)
    val downloadManager = DownloadManagerImpl(globalPref, certificateManager)
    val startupLogFile = logsDirectory.div(strings[7])
    // The startup log path is resolved inside the logs directory and given to the OS integration
    // manager.
    val osIntegrationManager = OSIntegrationManagerImpl.create(commandLine, startupLogFile)

    // If the startup tasks return true, the function returns at once with an API whose argument
    // handler does nothing. If they throw, the error is only logged and startup goes on as if they
    // had returned false.
    try {
        if (osIntegrationManager.performStartupTasks(globalPref)) {
            Logger.info(strings[13])
            return object : AppNativeApi {
                override fun handleCommandLineArguments(arguments: List<String>, secondInstance: Boolean) = Unit
            }
        }
    } catch (e: Throwable) {
        Logger.error(e, strings[9])
    }

    // The statistics directory is created eagerly, because analytics receives canonical paths of
    // two files inside it.
    val statisticsDirectory = File(StandardPaths.appLocalDataLocation, strings[14]).apply { mkdirs() }
    val performanceMetrics = PerformanceMetricsImpl()
    val analytics = JetBrainsAnalyticsImpl(
        deviceId(),
        statisticsDirectory.div(strings[12]).canonicalPath,
        statisticsDirectory.div(strings[0]).canonicalPath,
        progressManager,
        globalPref,
        downloadManager,
        storageManager,
        performanceMetrics
    )
    val statisticsManager = StatisticsManagerImpl(osIntegrationManager, globalPref, analytics)

    val jetBrainsAccountConfig = JetBrainsAccountConfig(progressManager, globalPref, downloadManager)
    val jetBrainsAccountProviderManager = JetBrainsAccountProviderManager(
        keychain,
        downloadManager,
        osIntegrationManager,
        globalPref,
        statisticsManager,
        IntellijPreferenceManager(),
        notifications
    )
    // The JetBrains provider is built from its config now but is registered only after the account
    // manager exists.
    val jetBrainsAccountProvider = jetBrainsAccountProviderManager.createProvider(jetBrainsAccountConfig)
    val accountsFile = StandardPaths.appLocalDataLocationFile.div(strings[17])
    val spaceAccountProviderManager = SpaceAccountProviderManager(keychain, downloadManager, osIntegrationManager)
    val enterpriseInvitationManager = EnterpriseInvitationManagerImpl(globalPref, enterpriseConfigManager, notifications)
    val toolboxEnterpriseAccountProviderManager = ToolboxEnterpriseAccountProviderManager(
        keychain,
        downloadManager,
        osIntegrationManager,
        notifications,
        state
    )
    // The account manager owns the three provider managers and the accounts file. It also acts as
    // a coroutine scope and, further down, as a protocol handler.
    val accountManager = AccountManagerImpl(
        accountsFile,
        listOf<AccountProviderManager>(
            spaceAccountProviderManager,
            jetBrainsAccountProviderManager,
            toolboxEnterpriseAccountProviderManager
        ),
        scheduler,
        notifications,
        state
    )
    // Enterprise providers are registered inside a coroutine, so nothing here waits for them. They
    // may finish after the synchronous JetBrains registration on the next statement.
    accountManager.launch {
        toolboxEnterpriseAccountProviderManager.registerProviders(enterpriseConfigManager, accountManager)
    }
    accountManager.registerProvider(jetBrainsAccountProvider)

    val signatureManager = SignatureManager.createProduction()
    val capabilities = Capabilities()
    // Capabilities are dumped once at startup and then shared with the loader, the update filter
    // and the update manager.
    capabilities.dump()
    val xzManager = XZManager()
    val linkUpdater = LinkUpdater(enterpriseConfigManager, accountManager)
    // A single loader instance serves the feed downloader, remote applications and the feed item
    // manager created later.
    val loader = ApplicationFeedJSONLoader(signatureManager, capabilities, xzManager, linkUpdater)
    val feedDownloader = ApplicationFeedDownloader(accountManager, globalPref, downloadManager, progressManager, loader)
    val feedFilterManager = FeedFilterManagerImpl(downloadManager, accountManager, enterpriseConfigManager)
    val feedLocationProvider = FeedLocationProvider(userIdOnMachine(), linkUpdater)
    val remoteApplications = RemoteApplications(feedFilterManager, feedLocationProvider, loader, feedDownloader)
    // The activation handler goes to the application manager both on its own and as the first
    // entry of the handler list.
    val activationHandler = osIntegrationManager.createActivationHandler(channelSettingsManager, globalPref)
    val orderManager = ApplicationManagerModelHolderImpl()
    val scriptNameResolver = OSShellLaunchersScriptNameResolver(channelSettingsManager)
    val osShellLaunch = OSShellLaunchers(globalPref, scriptNameResolver)
    val historyHolder = LocalApplicationsHistoryHolderImpl()
    val intelliJProjectSource = IntelliJProjectSource(ProjectCache(), osIntegrationManager)
    val detectedApplicationsFeed = DetectedApplicationsFeed(remoteApplications)
    val localApplications = LocalApplications(
        localApplicationsFeed,
        detectedApplicationsFeed,
        downloadManager,
        channelSettingsManager,
        accountManager
    )
    // The Visual Studio source is added only on Windows. This same list is refreshed on every
    // model update.
    val projectSources: List<ProjectSource> = if (OS.isWindows) {
        listOf(intelliJProjectSource, VisualStudioProjectSource(localApplications))
    } else {
        listOf(intelliJProjectSource)
    }
    val localProjectsManager = LocalProjectsManagerImpl(projectSources, globalPref, statisticsManager)
    val spaceProjectsManager = SpaceProjectsManagerImpl(downloadManager, accountManager, localProjectsManager)
    val pendingActions = ApplicationPendingActions(progressManager)
    val pluginsProxy = IntelliJPluginsProxyImpl(localApplications, accountManager, globalPref, downloadManager)
    val snackbarManager = SnackbarManagerImpl(statisticsManager)
    val updateManagerFilter = UpdateManagerLocalApplicationsFilter(
        remoteApplications,
        globalPref,
        capabilities,
        Build.version
    )
    val updateManager = UpdateManagerImpl(
        remoteApplications,
        localApplications,
        localApplicationsFeed,
        notifications,
        progressManager,
        pendingActions,
        globalPref,
        capabilities,
        statisticsManager,
        updateManagerFilter,
        state,
        snackbarManager,
        commandLine,
        storageManager
    )
    // Application handlers are passed as an ordered list. The uninstall-feedback handler forwards
    // each feedback event to the UI state, which shows it with the snackbar and OS integration
    // managers.
    val applicationHandlers = listOf<ApplicationHandler>(
        activationHandler,
        osShellLaunch,
        IntelliJSettings(historyHolder, localApplications, pluginsProxy),
        EnterpriseApplicationHandler(downloadManager, enterpriseConfigManager, accountManager, progressManager),
        ReSharperInstaller(channelSettingsManager, localApplications, progressManager),
        UninstallFeedbackHandler(localApplications) { application, feedback ->
            state.showUninstallFeedback(application, feedback, snackbarManager, osIntegrationManager)
        }
    )
    val localApplicationsActiveHandler = LocalApplicationsActiveHandler(channelSettingsManager, historyHolder)
    val settingsModelSectionProviders = listOf<SettingsModelSectionProvider>(
        IntelliJSettingsModelSectionProvider(channelSettingsManager, pluginsProxy),
        ReSharperSettingsModelSectionProvider(),
        OSShellLaunchersSettingsModelSectionProvider(globalPref, scriptNameResolver),
        CustomNameSettingsModelSectionProvider(orderManager)
    )
    val machineManager = ApplicationManagerModelBuilder(
        globalPref,
        channelSettingsManager,
        historyHolder,
        localApplications
    )

    val applicationDiskUsage = ApplicationDiskUsageImpl(
        downloadManager,
        statisticsManager,
        globalPref
    )

    // The application manager is the hub that combines local, remote, project, update and settings
    // services. Most of the listeners and handlers below are attached to it.
    val applicationManager = ApplicationManagerImpl(
        machineManager,
        filters,
        localApplications,
        remoteApplications,
        localProjectsManager,
        orderManager,
        notifications,
        progressManager,
        pendingActions,
        channelSettingsManager,
        globalPref,
        storageManager,
        downloadManager,
        updateManager,
        activationHandler,
        applicationHandlers,
        localApplicationsActiveHandler,
        settingsModelSectionProviders,
        statisticsManager,
        snackbarManager,
        freshnessManager,
        scheduler,
        accountManager,
    )

    // Untrusted certificate prompts are sent to the UI state, which can reach the snackbar and the
    // application manager.
    certificateManager.onUntrustedCertificatePrompt { certificate ->
        state.promptUntrustedCertificate(certificate, certificateManager, snackbarManager, applicationManager)
    }

    // On each model update the order holder is refreshed first, then project sources, local
    // projects, disk usage and OS launchers, in that fixed order within this listener.
    applicationManager.onModelUpdated { model ->
        orderManager.update(model)
        projectSources.forEach { it.update(model) }
        localProjectsManager.update(applicationManager, model)
        applicationDiskUsage.update(model)
        osIntegrationManager.updateLaunchers(model)
    }

    // The instance is not kept, so all of its effect comes from what its constructor does with the
    // objects passed in.
    OSShellLaunchersEvents(orderManager, osShellLaunch, channelSettingsManager, globalPref, applicationManager)

    // A separate listener keeps notifications in step with the model. It is registered after the
    // launcher events object is built.
    applicationManager.onModelUpdated { model ->
        notifications.update(applicationManager, model)
    }

    // The feed item manager hands remote installs to the update manager and the application
    // manager, and reuses the shared loader.
    val fm: FeedjetManagerImpl = FeedjetManagerImpl(
        downloadManager,
        progressManager,
        listOf<RemoteFeedItemInstallHandler>(updateManager, applicationManager),
        notifications,
        loader
    )

    val globalProtocolHandler = FleetProtocolHandler(localApplications, remoteApplications, pendingActions, applicationManager, channelSettingsManager, notifications, state)

    // The protocol handler receives its handlers as an ordered list: feed items, the Fleet
    // handler, accounts, internal mode, enterprise invitations, then the application manager.
    val proto: JetBrainsProtocolHandler = JetBrainsProtocolHandler(
        listOf<ProtocolHandler>(
            fm,
            globalProtocolHandler,
            accountManager,
            InternalModeProtocolHandler(globalPref, notifications),
            enterpriseInvitationManager,
            applicationManager
        )
    )

    // Inside this block the loads run one after another: enterprise config first, then remote and
    // local applications, and the application manager last, so it loads after the others in the
    // same block.
    WorkerThread.runInThread {
        enterpriseConfigManager.load()
        remoteApplications.load()
        localApplications.load()
        applicationManager.load(storageManager)
    }

    // The check is != false, so both a null setting and true enable the notifier. Only an explicit
    // false disables it.
    if (globalPref.settings.value.internal.intelliJNotifications != false) {
        IntelliJUpdateNotifier(
            applicationManager,
            orderManager,
            pendingActions,
            updateManager,
            statisticsManager
        )
    }

    // Built for its side effects with an empty callback, and the instance is not kept.
    AutoUpdateManager(
        updateManager,
        globalPref,
        applicationManager,
        progressManager,
        pendingActions,
        orderManager,
        {}
    )
    // Settings are applied to six services inside the settings manager's own coroutine scope.
    globalPref.launch {
        globalPref.applySettings(
            localProjectsManager,
            osIntegrationManager,
            statisticsManager,
            localApplicationsFeed,
            localApplications,
            applicationManager
        )
    }
    // The locale is read from the settings value at this moment, before the theme manager and
    // window are created.
    setupLocale(globalPref.settings.value.ui.language.locale)
    val themeManager: ThemeManagerImpl = ThemeManagerImpl(globalPref)

    // The system property is set only when the chosen API is not Default, and it is set before the
    // window is constructed below.
    val graphicsApi: GraphicsApi = globalPref.settings.value.internal.graphicsApi
    if (graphicsApi != GraphicsApi.Default) {
        System.setProperty(strings[1], graphicsApi.skikoName)
    }

    // Set unconditionally, with both key and value taken from the decoded table.
    System.setProperty(strings[4], strings[19])

    val resourceLoader = ResourceLoader(downloadManager, progressManager)

    val window = ToolboxWindow(
        {
            state.onWindowShown(
                statisticsManager,
                applicationManager,
                localProjectsManager,
                spaceProjectsManager
            )
        },
        { state.onWindowHidden(statisticsManager) },
        themeManager,
        applicationManager,
        localProjectsManager,
        spaceProjectsManager,
        accountManager,
        updateManager,
        applicationDiskUsage,
        osIntegrationManager,
        snackbarManager,
        globalPref,
        storageManager,
        fm,
        endUserAgreementManager,
        resourceLoader,
        statisticsManager,
        enterpriseConfigManager,
        enterpriseInvitationManager,
        freshnessManager
    )

    // All three conditions must hold: a snapshot build, the debug flag, and a matching environment
    // variable. When they do, the tray icon is not initialised and no global hotkey is installed.
    val isDebuggableApp: Boolean = Build.isSNAPSHOT && commandLine.isDebug && System.getenv(strings[5]) == strings[10]

    // The named first argument is allowed because it sits in its own position, so the later
    // arguments stay positional.
    val dm = TrayIcon(
        initializeTrayIcon = !isDebuggableApp,
        themeManager,
        state,
        window,
        { state.onTrayIconClicked(statisticsManager) })

    // The window is shown at startup unless the minimize flag was given.
    if (!commandLine.isMinimize) {
        state.launch { dm.showWindow(window) }
    }

    SwingUtilities.invokeLater {
        Thread.currentThread().contextClassLoader
    }

    if (!isDebuggableApp) {
        // The hotkey starts from the current setting. The collector then re-applies it on every
        // settings emission, so a changed hotkey takes effect without a restart.
        val hotkey = GlobalHotkey(dm) { dm.toggleWindow(window) }
        hotkey.hotkey = globalPref.settings.value.ui.hotkey
        globalPref.launch {
            globalPref.settings.collect { settings -> hotkey.hotkey = settings.ui.hotkey }
        }
    }

    // Proposed feed installs and enterprise invitation configs are both shown through the window.
    fm.proposeInstallItem { item -> window.proposeInstall(item) }
    enterpriseInvitationManager.candidateUserConfig { config -> window.showEnterpriseInvitation(config) }
    // Progress reporting and window binding each run in their own coroutine in the UI state's
    // scope.
    state.launch { progressManager.reportStatus(state, snackbarManager, applicationManager) }
    state.launch { state.bindWindow(window) }

    // The returned facade starts hidden, sends protocol requests to the combined handler and shows
    // the window through its callback.
    val nativeFacade = NativeApi(
        visibility = false,
        protocolHandler = proto,
        callback = { dm.showWindow(window) }
        )

    // Initial arguments are logged joined with ", " and dispatched as a first instance. When there
    // are none, nothing is dispatched.
    if (commandLine.arguments.isNotEmpty()) {
        Logger.info(strings[15] + commandLine.arguments.joinToString())
        nativeFacade.handleCommandLineArguments(commandLine.arguments.toList(), false)
    }

    return nativeFacade
}

/**
 * Two blocks fill one 20-slot table, the second continuing at the count the first returned. The
 * unchecked cast relies on the two blocks together filling all 20 slots, since strings[19] is the
 * highest index read.
 */
private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(20)
    var count = decodeBlock("", 15, 5, decoded, 0)
    count = decodeBlock("", 10, 6, decoded, count)
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
}

// Each block holds chunks, every chunk after the first prefixed by its length as one char.
private fun decodeBlock(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
    // count is the next free slot, and offset is where the current chunk starts in data.
    var count = start
    var length = firstLength
    var offset = 0
    while (true) {
        // Each chunk is sliced, pre-adjusted and decoded with the block's key, then stored at
        // count, which advances by one.
        target[count++] = decodeChunk(key, toChunkChars(data.substring(offset, offset + length)))
        offset += length
        // The block ends once the offset reaches the data length, and the count returned tells the
        // next block where to start.
        if (offset >= data.length) {
            return count
        }
        // After the first chunk, each length comes from the code of the character just after the
        // previous chunk. For example, if the first chunk has length 15 and the character at
        // offset 15 has code 9, the next chunk spans offsets 16 to 24.
        length = data[offset].code
        offset++
    }
}

private fun toChunkChars(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // Only one-character chunks get an extra XOR with 0x20 before the shared decoding step.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x20).toChar()
    }
    return chars
}

/**
 * Each character is XORed with the block key combined with a mask picked by index modulo 7, so
 * indexes 0, 7 and 14 share a mask. With key 5 at index 0 the combined value is 5 xor 103 = 98.
 */
private fun decodeChunk(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 103
            1 -> 29
            2 -> 62
            3 -> 81
            4 -> 122
            5 -> 46
            else -> 32
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // The result is interned, so an equal string decoded elsewhere shares the same instance.
    return String(chars).intern()
}
