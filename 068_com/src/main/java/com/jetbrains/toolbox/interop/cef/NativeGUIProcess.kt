/*
 * Builds the application's whole service graph by hand and returns the AppNativeApi that the
 * caller drives. createToolboxServices constructs each object after the objects it takes, starting
 * with storage, settings and the keychain, then networking, accounts, feeds, local applications,
 * updates, projects and protocol handlers, and ends with the window, tray icon and NativeApi. If
 * the OS integration startup tasks report true, it returns an API whose methods do nothing and
 * builds nothing more. The top-level table decodedStrings is filled once, when the file is
 * initialized, by decodeStrings, which runs prepareChars and decodeChars on each chunk;
 * decodeStrings also assigns decoderState, which createToolboxServices reads on entry.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.feed.ApplicationFeedDownloader
import com.jetbrains.toolbox.feed.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.ApplicationFilter
import com.jetbrains.toolbox.ApplicationFilters
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationManagerModelBuilder
import com.jetbrains.toolbox.ApplicationManagerModelHolderImpl
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.ApplicationsRefresher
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
import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.EndUserAgreementManagerImpl
import com.jetbrains.toolbox.FeedjetManagerImpl
import com.jetbrains.toolbox.FleetManager
import com.jetbrains.toolbox.FleetProtocolHandler
import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.IntelliJProjectSource
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.IntelliJSettingsModelSectionProvider
import com.jetbrains.toolbox.protocolhandler.InternalModeProtocolHandler
import com.jetbrains.toolbox.JetBrainsAnalytics
import com.jetbrains.toolbox.JetBrainsAnalyticsImpl
import com.jetbrains.toolbox.protocolhandler.JetBrainsProtocolHandler
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsActiveHandler
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.LocalApplicationsHistoryHolderImpl
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.ModelUpdater
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.OSLinks
import com.jetbrains.toolbox.OSShellLaunchers
import com.jetbrains.toolbox.OSShellLaunchersEvents
import com.jetbrains.toolbox.OSShellLaunchersScriptNameResolver
import com.jetbrains.toolbox.OSShellLaunchersSettingsModelSectionProvider
import com.jetbrains.toolbox.OnboardingManagerImpl
import com.jetbrains.toolbox.PerformanceMetrics
import com.jetbrains.toolbox.PerformanceMetricsImpl
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.ProjectCache
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.resharper.ReSharperInstaller
import com.jetbrains.toolbox.ReSharperSettingsModelSectionProvider
import com.jetbrains.toolbox.feed.RemoteApplications
import com.jetbrains.toolbox.RemoteFeedItemInstallHandler
import com.jetbrains.toolbox.ui.ResourceLoader
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.SettingsModelSectionProvider
import com.jetbrains.toolbox.SignatureManager
import com.jetbrains.toolbox.SpaceProjectSource
import com.jetbrains.toolbox.SpaceVcsInfoProvider
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.settings.StorageManagerImpl
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.theme.ThemeManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UninstallFeedbackHandler
import com.jetbrains.toolbox.UpdateManagerApplicationsFilter
import com.jetbrains.toolbox.UpdateManagerImpl
import com.jetbrains.toolbox.UpdateManagerLocalApplicationsFilter
import com.jetbrains.toolbox.deviceId
import com.jetbrains.toolbox.userIdOnMachine
import com.jetbrains.toolbox.VisualStudioApplicationsFilter
import com.jetbrains.toolbox.VisualStudioProjectSource
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.oauth.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.jba.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.accounts.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceDetailsProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.accounts.oauth.space.SpaceLoginProtocolHandler
import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.demo.ToolboxWindow
import com.jetbrains.toolbox.enterprise.EnterpriseAppVersionChecker
import com.jetbrains.toolbox.enterprise.EnterpriseApplicationHandler
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManagerImpl
import com.jetbrains.toolbox.accounts.enterprise.ToolboxEnterpriseAccountProviderImpl
import com.jetbrains.toolbox.feed.FeedFilterManager
import com.jetbrains.toolbox.feed.FeedFilterManagerImpl
import com.jetbrains.toolbox.entry.AppNativeApi
import com.jetbrains.toolbox.feed.FeedLocationProvider
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.i18n.setupLocale
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxyImpl
import com.jetbrains.toolbox.intellij.notifications.IntelliJUpdateNotifier
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.keychain.WindowsKeychainFixer
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import com.jetbrains.toolbox.services.DataloreServiceImpl
import com.jetbrains.toolbox.services.ServiceImpl
import com.jetbrains.toolbox.services.SpaceServiceImpl

import com.jetbrains.toolbox.ui.SnackbarManagerImpl

import java.io.File

import javax.swing.SwingUtilities

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

import unnamed.TrayIcon

/**
 * Public and mutable. decodeStrings gives it a one-element array while decodedStrings is
 * initialized, and createToolboxServices only checks whether it is null when it starts.
 */
public var decoderState: IntArray? = null

/**
 * Filled once, when this file's top-level properties are initialized, and then read only by index.
 * Its 21 slots must all be filled before any index used in this file is read.
 */
private val decodedStrings: Array<String> = decodeStrings()

/**
 * Kotlin runs top-level initializers in the order they appear, so this property and the next can
 * read decodedStrings only because they are declared below it.
 */
@JvmField
public val EVENT_LOG_RELATIVE_PATH: String = decodedStrings[8]

@JvmField
public val SENT_EVENT_LOG_RELATIVE_PATH: String = decodedStrings[13]

/**
 * Every dependency is passed through a constructor, so the order of the statements below is the
 * dependency order. Moving a construction above one of its arguments will not compile, and moving
 * a launch or handler registration changes when it starts relative to the objects that follow.
 */
public fun createToolboxServices(commandLine: CommandLine): AppNativeApi {
    // The two filters, in this order, reach ModelUpdater much further down. Nothing else here uses
    // them.
    val filters: ApplicationFilters = ApplicationFilters(
	arrayOf<ApplicationFilter>(UpdateManagerApplicationsFilter(), VisualStudioApplicationsFilter())
    )
    // The value is captured before any other work so that the check just before the return sees
    // what decoderState held on entry, not what it holds after construction.
    val initialDecoderState: IntArray? = decoderState
    // The data directory must exist before any file under it is opened. mkdirs returning false
    // because the directory is already there is not treated as an error.
    StandardPaths.appLocalDataLocationFile.mkdirs()
    val storage = StandardPaths.appLocalDataLocationFile.div(decodedStrings[3])

    // The flag is true when the command line asks for install mode or for system integration, and
    // false for a normal start.
    val settingsManager: StorageManagerImpl = StorageManagerImpl(
	storage,
	commandLine.isInstallMode || commandLine.isIntegrateIntoSystem
    )
    val keychain: KeychainImpl = KeychainImpl(selectBackend(StandardPaths.appLocalDataLocationFile))
    val file: File = StandardPaths.appLocalDataLocationFile
    // settingsManager holds the StorageManagerImpl and settingsManager1 holds the
    // SettingsManagerImpl built on top of it. Many constructors below take both, so check which
    // one a parameter expects before swapping arguments.
    val settingsManager1: SettingsManagerImpl = SettingsManagerImpl(
	file.div(decodedStrings[18]),
	settingsManager,
	keychain
    )
    val channelSettingsManager: ChannelSettingsManager = ChannelSettingsManager()
    val endUserAgreementManager: EndUserAgreementManager = EndUserAgreementManagerImpl()
    val onboardingManager: OnboardingManager = OnboardingManagerImpl(
	settingsManager
    )
    val globalStateManager: UIGlobalState = UIGlobalState()
    // Notifications is created against the shared UIGlobalState, the same instance that the tray,
    // the window callbacks and several launched blocks use later.
    val notifications: Notifications = Notifications.create(globalStateManager)
    val localApplicationsFeed: LocalApplicationsFeed = LocalApplicationsFeed(
	settingsManager1,
	notifications
    )
    val progressManager: ProgressManager = ProgressManager()
    val enterpriseConfigManager: EnterpriseConfigManagerImpl = EnterpriseConfigManagerImpl()
    // This is a chain: certificates depend on settings and the enterprise config, downloads depend
    // on certificates, and the background scheduler depends on downloads. Most network-facing
    // objects below receive this one downloadManager.
    val certificateManager: CertificateManagerImpl = CertificateManagerImpl(settingsManager1, enterpriseConfigManager)
    val downloadManager: DownloadManagerImpl = DownloadManagerImpl(settingsManager1, certificateManager)
    val backgroundTaskScheduler: BackgroundTaskScheduler = BackgroundTaskScheduler(
	downloadManager
    )
    val file2: File = logsDirectory.div(decodedStrings[1])
    // Uses the command line and a file inside the logs directory. The resulting manager is passed
    // to many later services and to the window.
    val osIntegrationManager: OSIntegrationManagerImpl = OSIntegrationManagerImpl.create(
	commandLine,
	file2
    )
    // Any Throwable from the startup tasks, including Errors, is caught and logged, and startup
    // then continues as though they had returned false.
    try {
	val performStartupTasks: Boolean = osIntegrationManager.performStartupTasks(
	    settingsManager1
	)
	// A true result stops construction here. The returned object ignores start, stop and every
	// command-line call, so none of the services below exist in this mode.
	if (performStartupTasks) {
	    Logger.info(decodedStrings[15])
	    return object : AppNativeApi {
		override fun stopApplication(): Unit = Unit

		override fun startApplication(): Unit = Unit

		override fun handleCommandLineArguments(
		    args: List<String>,
		    confirmed: Boolean
		): Unit = Unit
	    }
	}
    } catch (throwable: Throwable) {
	Logger.error(throwable, decodedStrings[9])
    }

    // Built from the string form of the local data location, whereas the other paths here use the
    // File form. Both have the same parent directory.
    val file3: File = File(StandardPaths.appLocalDataLocation, decodedStrings[10])
    file3.mkdirs()
    val performanceMetrics: PerformanceMetrics = PerformanceMetricsImpl()
    
    val machineId: String = deviceId()
    
    // The canonical paths of two files inside that directory go to the analytics constructor as
    // its second and third arguments, together with the machine id from deviceId.
    val canonicalPath: String = file3.div(decodedStrings[11]).canonicalPath
    
    val canonicalPath2: String = file3.div(decodedStrings[12]).canonicalPath
    val jetBrainsAnalytics: JetBrainsAnalytics = JetBrainsAnalyticsImpl(
	machineId,
	canonicalPath,
	canonicalPath2,
	progressManager,
	settingsManager1,
	downloadManager,
	settingsManager,
	performanceMetrics,
	keychain
    )
    // Wraps the analytics object. Account providers, update, project, service and UI code receive
    // this statistics manager, not the analytics object itself.
    val statisticsManager: StatisticsManagerImpl = StatisticsManagerImpl(
	osIntegrationManager,
	settingsManager1,
	jetBrainsAnalytics
    )
    // A single TimeProvider is shared by the client provider, all three account providers and the
    // Space project source, so they all read the same clock source.
    val timeProvider: TimeProvider = TimeProvider()
    val clientProvider: ClientProvider = ClientProvider(
	timeProvider,
	SecurityCodeProvider()
    )
    val intellijPreferenceManager: IntellijPreferenceManager = IntellijPreferenceManager()
    val jetBrainsAccountProvider: JetBrainsAccountProviderImpl = JetBrainsAccountProviderImpl(
	settingsManager1,
	intellijPreferenceManager,
	notifications,
	statisticsManager,
	clientProvider,
	keychain,
	downloadManager,
	osIntegrationManager,
	progressManager,
	timeProvider
    )
    // The file is created under the local data directory and is used only by AccountManagerImpl.
    val file4: File = StandardPaths.appLocalDataLocationFile.div(decodedStrings[20])
    val spaceDetailsProvider: SpaceDetailsProvider = SpaceDetailsProvider
    val spaceAccountProvider: SpaceAccountProviderImpl = SpaceAccountProviderImpl(
	clientProvider,
	keychain,
	downloadManager,
	osIntegrationManager,
	statisticsManager,
	notifications,
	timeProvider,
	spaceDetailsProvider
    )
    val enterpriseInvitationManager: EnterpriseInvitationManagerImpl = EnterpriseInvitationManagerImpl(
	settingsManager1,
	enterpriseConfigManager,
	notifications
    )
    val toolboxEnterpriseAccountProvider: ToolboxEnterpriseAccountProviderImpl = ToolboxEnterpriseAccountProviderImpl(
	downloadManager,
	keychain,
	osIntegrationManager,
	notifications,
	timeProvider,
	enterpriseConfigManager,
	statisticsManager,
	clientProvider
    )
    // Constructed on every OS, not only Windows. It receives the storage manager and the keychain,
    // and AccountManagerImpl takes it as its second argument.
    val windowsKeychainFixer: WindowsKeychainFixer = WindowsKeychainFixer(
	settingsManager,
	keychain = keychain
    )
    // The providers are listed in the order Space, main account, enterprise. Any code in the
    // account manager that walks this list sees them in that order.
    val accountManager: AccountManagerImpl = AccountManagerImpl(
	file4,
	windowsKeychainFixer,
	backgroundTaskScheduler,
	listOf<AccountProviderImpl>(spaceAccountProvider, jetBrainsAccountProvider, toolboxEnterpriseAccountProvider),
	statisticsManager
    )
    val signatureManager: SignatureManager = SignatureManager()
    val capabilities: Capabilities = Capabilities()
    // dump is called once, before the feed loader and the update filter receive the same
    // Capabilities instance.
    capabilities.dump()
    // One LinkUpdater is shared by the feed JSON loader and the feed location provider, so both
    // work from the same enterprise config and account state.
    val linkUpdater: LinkUpdater = LinkUpdater(
	enterpriseConfigManager,
	accountManager
    )
    val applicationFeedJSONLoader: ApplicationFeedJSONLoader = ApplicationFeedJSONLoader(
	signatureManager,
	capabilities,
	linkUpdater
    )
    val applicationFeedDownloader: ApplicationFeedDownloader = ApplicationFeedDownloader(
	accountManager,
	settingsManager1,
	downloadManager,
	progressManager,
	applicationFeedJSONLoader,
	settingsManager
    )
    val feedFilterManager: FeedFilterManager = FeedFilterManagerImpl(
	downloadManager,
	accountManager,
	enterpriseConfigManager
    )
    val feedLocationProvider: FeedLocationProvider = FeedLocationProvider(
	userIdOnMachine(),
	linkUpdater,
	accountManager,
	settingsManager1,
	settingsManager
    )
    // RemoteApplications combines filtering, location, parsing and downloading of the feed.
    // Detected applications, updates, services, model updates and protocol handling all read from
    // this one instance.
    val remoteApplications: RemoteApplications = RemoteApplications(
	feedFilterManager,
	feedLocationProvider,
	applicationFeedJSONLoader,
	applicationFeedDownloader
    )
    // The returned OSLinks is used in three places: directly by ApplicationManagerImpl, as the
    // second entry of the activation handler list, and through the same channel settings that the
    // launchers resolver reads.
    val activationHandler: OSLinks = osIntegrationManager.createActivationHandler(
	channelSettingsManager,
	settingsManager1
    )
    val oSShellLaunchersScriptNameResolver: OSShellLaunchersScriptNameResolver = OSShellLaunchersScriptNameResolver(
	channelSettingsManager
    )
    val oSShellLaunchers: OSShellLaunchers = OSShellLaunchers(
	settingsManager1,
	oSShellLaunchersScriptNameResolver
    )
    val localApplicationsHistoryHolderImpl: LocalApplicationsHistoryHolderImpl = LocalApplicationsHistoryHolderImpl()
    val detectedApplicationsFeed: DetectedApplicationsFeed = DetectedApplicationsFeed(
	remoteApplications
    )
    val localApplications: LocalApplications = LocalApplications(
	localApplicationsFeed,
	detectedApplicationsFeed,
	downloadManager,
	channelSettingsManager,
	accountManager
    )
    val applicationManagerModelHolderImpl: ApplicationManagerModelHolderImpl = ApplicationManagerModelHolderImpl()
    val intelliJProjectSource: IntelliJProjectSource = IntelliJProjectSource(
	applicationManagerModelHolderImpl,
	ProjectCache(),
	osIntegrationManager
    )
    val spaceProjectSource: SpaceProjectSource = SpaceProjectSource(
	downloadManager,
	spaceAccountProvider,
	timeProvider
    )
    // VisualStudioProjectSource, which needs localApplications, is added as a third source only on
    // Windows. Every other platform gets the IntelliJ and Space sources.
    val projectSources = if (OS.isWindows) {
	listOf(
	    intelliJProjectSource,
	    spaceProjectSource,
	    VisualStudioProjectSource(
		applicationManagerModelHolderImpl,
		localApplications
	    )
	)
    } else {
	listOf(intelliJProjectSource, spaceProjectSource)
    }
    // The same Space service instance is registered with the service manager and wrapped by the
    // VCS info provider, so both see one account and verifier state.
    val spaceServiceImpl: SpaceServiceImpl = SpaceServiceImpl(spaceAccountProvider, SpaceInstanceVerifier(downloadManager))
    val serviceManagerImpl: ServiceManagerImpl = ServiceManagerImpl(
	listOf<ServiceImpl>(spaceServiceImpl, DataloreServiceImpl(settingsManager)),
	remoteApplications,
	statisticsManager,
	backgroundTaskScheduler
    )
    val spaceVcsInfoProvider: SpaceVcsInfoProvider = SpaceVcsInfoProvider(spaceServiceImpl)
    val projectsManagerImpl: ProjectsManagerImpl = ProjectsManagerImpl(
	projectSources,
	settingsManager1,
	statisticsManager,
	spaceVcsInfoProvider
    )
    val applicationPendingActions: ApplicationPendingActions = ApplicationPendingActions(
	progressManager
    )
    val intelliJPluginsProxyImpl: IntelliJPluginsProxyImpl = IntelliJPluginsProxyImpl(
	localApplications,
	accountManager,
	settingsManager1
    )
    val snackbarManagerImpl: SnackbarManagerImpl = SnackbarManagerImpl(statisticsManager)
    // The filter is given the running Build.version together with the remote feed, settings and
    // capabilities. UpdateManagerImpl takes it as its tenth argument.
    val updateManagerLocalApplicationsFilter: UpdateManagerLocalApplicationsFilter = UpdateManagerLocalApplicationsFilter(
	remoteApplications,
	settingsManager1,
	capabilities,
	Build.version
    )
    val updateManagerImpl: UpdateManagerImpl = UpdateManagerImpl(
	remoteApplications,
	localApplications,
	localApplicationsFeed,
	notifications,
	progressManager,
	applicationPendingActions,
	settingsManager1,
	capabilities,
	statisticsManager,
	updateManagerLocalApplicationsFilter,
	globalStateManager,
	snackbarManagerImpl,
	commandLine,
	settingsManager
    )
    // The checker is constructed but not kept in a variable, so nothing later in this function
    // refers to it.
    EnterpriseAppVersionChecker(
	enterpriseConfigManager,
	downloadManager,
	backgroundTaskScheduler,
	updateManagerImpl,
	snackbarManagerImpl
    )
    val enterpriseApplicationHandler: EnterpriseApplicationHandler = EnterpriseApplicationHandler(
	downloadManager,
	enterpriseConfigManager,
	accountManager,
	applicationPendingActions,
	progressManager,
	channelSettingsManager,
	localApplications,
	localApplicationsHistoryHolderImpl,
	backgroundTaskScheduler,
	intelliJPluginsProxyImpl
    )
    // Activation handlers are listed in a fixed order, starting with channel settings and ending
    // with uninstall feedback. The last entry wraps a ToolboxServicesApplicationActivationHandlers
    // built from UI state, the snackbar manager and OS integration.
    val applicationActivationHandlers: List<ApplicationHandler> = listOf<ApplicationHandler>(
	channelSettingsManager,
	activationHandler,
	oSShellLaunchers,
	IntelliJSettings(
	    localApplications,
	    intelliJPluginsProxyImpl
	),
	enterpriseApplicationHandler,
	ReSharperInstaller(
	    channelSettingsManager,
	    localApplications,
	    progressManager
	),
	UninstallFeedbackHandler(
	    localApplications,
	    ToolboxServicesApplicationActivationHandlers(
		globalStateManager,
		snackbarManagerImpl,
		osIntegrationManager
	    )
	)
    )
    val localApplicationsActiveHandler: LocalApplicationsActiveHandler = LocalApplicationsActiveHandler(
	channelSettingsManager,
	localApplicationsHistoryHolderImpl
    )
    val applicationDiskUsageImpl: ApplicationDiskUsageImpl = ApplicationDiskUsageImpl(
	downloadManager,
	statisticsManager,
	settingsManager1
    )
    // The same list instance goes to ApplicationManagerModelBuilder and to ApplicationManagerImpl,
    // so adding a provider here affects both the model and the manager.
    val settingsModelSectionProviders: List<SettingsModelSectionProvider> = listOf<SettingsModelSectionProvider>(
	IntelliJSettingsModelSectionProvider(
	    channelSettingsManager,
	    intelliJPluginsProxyImpl
	),
	ReSharperSettingsModelSectionProvider(),
	OSShellLaunchersSettingsModelSectionProvider(
	    settingsManager1,
	    oSShellLaunchersScriptNameResolver
	),
	CustomNameSettingsModelSectionProvider(
	    applicationManagerModelHolderImpl
	)
    )
    val applicationManagerModelBuilder: ApplicationManagerModelBuilder = ApplicationManagerModelBuilder(
	settingsManager1,
	channelSettingsManager,
	localApplicationsHistoryHolderImpl,
	localApplications,
	settingsModelSectionProviders
    )
    // ModelUpdater is the only user of the filters built at the start, and it writes into the
    // model holder shared with the project sources and the builder.
    val modelUpdater: ModelUpdater = ModelUpdater(
	localApplications,
	remoteApplications,
	channelSettingsManager,
	applicationManagerModelHolderImpl,
	applicationManagerModelBuilder,
	filters
    )
    val applicationsRefresher: ApplicationsRefresher = ApplicationsRefresher(
	localApplications,
	remoteApplications,
	modelUpdater,
	applicationManagerModelHolderImpl,
	settingsManager,
	updateManagerImpl,
	notifications,
	spaceAccountProvider
    )
    // The central manager. It is built only after every object it takes exists, and much of what
    // follows either launches work on it or passes it on.
    val applicationManagerImpl: ApplicationManagerImpl = ApplicationManagerImpl(
	localApplications,
	projectsManagerImpl,
	localApplicationsHistoryHolderImpl,
	applicationManagerModelHolderImpl,
	notifications,
	progressManager,
	applicationPendingActions,
	channelSettingsManager,
	settingsManager1,
	settingsManager,
	downloadManager,
	activationHandler,
	applicationActivationHandlers,
	localApplicationsActiveHandler,
	settingsModelSectionProviders,
	statisticsManager,
	snackbarManagerImpl,
	backgroundTaskScheduler,
	accountManager,
	applicationsRefresher
    )
    // launch is the kotlinx.coroutines builder, so this manager and the others that call launch
    // below act as CoroutineScopes. Each ToolboxServicesN block runs in the scope of the object it
    // is launched on.
    serviceManagerImpl.launch(
	block = ToolboxServices2(serviceManagerImpl, applicationManagerImpl, localApplications, snackbarManagerImpl, globalStateManager)
    )
    // A ToolboxServices3 object built from UI state, the snackbar, the certificate manager and the
    // application manager is passed to onUntrustedCertificatePrompt.
    certificateManager.onUntrustedCertificatePrompt.invoke(
	ToolboxServices3(globalStateManager, snackbarManagerImpl, certificateManager, applicationManagerImpl)
    )
    applicationManagerImpl.launch(
	block = ToolboxServices4(applicationManagerModelHolderImpl, projectsManagerImpl, notifications, applicationManagerImpl, applicationDiskUsageImpl, osIntegrationManager)
    )
    applicationManagerImpl.launch(
	block = ToolboxServices5(applicationManagerImpl, downloadManager, enterpriseApplicationHandler)
    )
    OSShellLaunchersEvents(
	oSShellLaunchers,
	channelSettingsManager,
	settingsManager1,
	localApplications,
	localApplicationsHistoryHolderImpl
    )
    // Feed items proposed for install are offered to the update manager first and then to the
    // application manager.
    val remoteFeedItemInstallHandlers: List<RemoteFeedItemInstallHandler> = listOf<RemoteFeedItemInstallHandler>(updateManagerImpl, applicationManagerImpl)
    val feedjetManagerImpl: FeedjetManagerImpl = FeedjetManagerImpl(
	downloadManager,
	progressManager,
	remoteFeedItemInstallHandlers,
	notifications,
	applicationFeedJSONLoader
    )
    val fleetManager: FleetManager = FleetManager(
	applicationManagerImpl,
	localApplications,
	remoteApplications,
	channelSettingsManager
    )
    val fleetProtocolHandler: FleetProtocolHandler = FleetProtocolHandler(
	localApplications,
	remoteApplications,
	applicationPendingActions,
	notifications,
	globalStateManager,
	fleetManager,
	applicationManagerImpl,
	osIntegrationManager
    )
    val spaceLoginProtocolHandler: SpaceLoginProtocolHandler = SpaceLoginProtocolHandler(
	serviceManagerImpl
    )
    // JetBrainsProtocolHandler receives these seven handlers in this order, beginning with the
    // feed item manager and ending with the application manager.
    val protocolHandlers: List<ProtocolHandler> = listOf<ProtocolHandler>(
	feedjetManagerImpl,
	fleetProtocolHandler,
	spaceLoginProtocolHandler,
	accountManager,
	InternalModeProtocolHandler(settingsManager1, notifications),
	enterpriseInvitationManager,
	applicationManagerImpl
    )
    val jetBrainsProtocolHandler: JetBrainsProtocolHandler = JetBrainsProtocolHandler(
	protocolHandlers
    )
    applicationManagerImpl.launch(
	block = ToolboxServices6(enterpriseConfigManager, remoteApplications, localApplications, applicationManagerImpl, settingsManager, projectsManagerImpl)
    )
    // The setting is compared with false rather than tested directly, so both null and true
    // construct the notifier and only an explicit false skips it. The notifier is not stored.
    if (settingsManager1.settings.value.internal.intelliJNotifications != false) {
	IntelliJUpdateNotifier(
	    applicationManagerImpl,
	    applicationManagerModelHolderImpl,
	    applicationPendingActions,
	    updateManagerImpl,
	    statisticsManager
	)
    }
    // The last argument is a callback that does nothing. The manager itself is not stored.
    AutoUpdateManager(
	updateManagerImpl,
	settingsManager1,
	applicationManagerImpl,
	progressManager,
	applicationPendingActions,
	applicationManagerModelHolderImpl,
	object : () -> Unit {
	    override fun invoke(): Unit = Unit
	}
    )
    settingsManager1.launch(
	block = ToolboxServices8(settingsManager1, projectsManagerImpl, osIntegrationManager, statisticsManager, localApplicationsFeed, localApplications, applicationManagerImpl)
    )
    accountManager.launch(
	block = ToolboxServices9(accountManager, notifications, globalStateManager)
    )
    // The locale is applied from the current settings before the theme manager and the window are
    // created, so the first UI is built in that language.
    setupLocale(settingsManager1.settings.value.ui.language.locale)
    val themeManagerImpl: ThemeManager = ThemeManagerImpl(settingsManager1)
    val graphicsApi: GraphicsApi? = commandLine.graphicsApi
    // A graphics API given on the command line is written into the settings state through
    // MutableStateFlow.update, copying both the settings object and its internal section, so the
    // read just below sees it.
    if (graphicsApi != null) {
	settingsManager1.settings.update { it.copy(internal = it.internal.copy(graphicsApi = graphicsApi)) }
    }

    val graphicsApi2: GraphicsApi = settingsManager1.settings.value.internal.graphicsApi
    // With Default, the system property is left unset. Any other value sets it to that value's
    // skikoName.
    if (graphicsApi2 !== GraphicsApi.Default) {
	System.setProperty(decodedStrings[6], graphicsApi2.skikoName)
    }

    // These properties are set before the window is constructed. The third one is set on Linux
    // only.
    System.setProperty(decodedStrings[5], decodedStrings[2])
    if (OS.isLinux) {
	System.setProperty(decodedStrings[19], decodedStrings[4])
    }

    val window: ToolboxWindow = ToolboxWindow(
	ToolboxServicesWindow1(applicationManagerImpl, statisticsManager, globalStateManager, projectsManagerImpl),
	ToolboxServicesWindow2(statisticsManager, globalStateManager),
	themeManagerImpl,
	applicationManagerImpl,
	projectsManagerImpl,
	accountManager,
	updateManagerImpl,
	applicationDiskUsageImpl,
	osIntegrationManager,
	snackbarManagerImpl,
	settingsManager1,
	settingsManager,
	feedjetManagerImpl,
	endUserAgreementManager,
	ResourceLoader(
	    downloadManager,
	    progressManager
	),
	statisticsManager,
	enterpriseConfigManager,
	enterpriseInvitationManager,
	serviceManagerImpl,
	onboardingManager
    )
    
    // 1 when all debug features are enabled on a snapshot build run in debug mode
    val zero: Int
    if (Build.isSNAPSHOT && commandLine.isDebug) {
	val getenv: String? = System.getenv(decodedStrings[14])
	// Boolean.compareTo(false) turns the comparison into a number: a match gives true, which
	// yields 1, and a mismatch gives false, which yields 0. Outside a snapshot build run with the
	// debug flag, the value is always 0.
	zero = (getenv == decodedStrings[4]).compareTo(false)
    } else {
	zero = 0
    }
    // The first argument is true exactly when the value computed above is 0.
    val trayIcon: TrayIcon = TrayIcon(
	zero == 0,
	themeManagerImpl,
	globalStateManager,
	window,
	ToolboxServicesTrayIcon(globalStateManager, statisticsManager)
    )
    // When the command line does not request a minimized start, ToolboxServices11 is launched with
    // the tray icon and the window.
    if (!commandLine.isMinimize) {
	globalStateManager.launch(
	    block = ToolboxServices11(trayIcon, window)
	)
    }

    SwingUtilities.invokeLater(
	object : Runnable {
	    override fun run() {
		Thread.currentThread().getContextClassLoader()
	    }
	}
    )
    // The global hotkey is created only when the value above is 0, which is the same condition
    // that sets the tray icon's first argument.
    if (zero == 0) {
	val globalHotkey: GlobalHotkey =
	    GlobalHotkey(
		trayIcon,
		object : () -> Unit {
		    override fun invoke() {
			// Uses the tray icon's view of window visibility to decide whether this press hides
			// the window or shows it.
			if (trayIcon.isWindowVisible()) {
			    window.hide()
			} else {
			    window.show()
			}
		    }
		}
	    )
	// The hotkey stored in settings is applied once now. ToolboxServices13 then runs in the
	// settings manager's scope with the same hotkey object.
	globalHotkey.setHotkey(settingsManager1.settings.value.ui.hotkey)
	settingsManager1.launch(
	    block = ToolboxServices13(settingsManager1, globalHotkey)
	)
    }

    // Both of these callbacks capture the window, so they need it to exist already.
    feedjetManagerImpl.proposeInstallItem.invoke(ToolboxServices14(window))
    enterpriseInvitationManager.candidateUserConfig.invoke(ToolboxServices15(window))
    globalStateManager.launch(
	block = ToolboxServices16(progressManager, globalStateManager, snackbarManagerImpl, applicationManagerImpl)
    )
    // Two separate blocks are launched on the UI state scope. The first also takes progress,
    // snackbar and application manager, and the second takes only the window.
    globalStateManager.launch(
	block = ToolboxServices17(globalStateManager, window)
    )
    val enterpriseIntelliJAuthManager: EnterpriseIntelliJAuthManager = EnterpriseIntelliJAuthManager(
	localApplications,
	accountManager,
	enterpriseConfigManager,
	downloadManager
    )
    // The wrapper receives only the tray icon and the window. NativeApi below takes it as its last
    // argument, after the enterprise auth manager and the protocol handler.
    val applicationManagerWrapper: ToolboxServicesNativeApi = ToolboxServicesNativeApi(
	trayIcon,
	window
    )
    val nativeApi: NativeApi = NativeApi(
	false,
	enterpriseIntelliJAuthManager,
	jetBrainsProtocolHandler,
	applicationManagerWrapper
    )
    // Arguments are handled only after the whole graph, window and protocol handlers exist. They
    // are logged and passed with confirmed set to false.
    if (commandLine.arguments.isNotEmpty()) {
	Logger.info(decodedStrings[0] + commandLine.arguments.joinToString())
	nativeApi.handleCommandLineArguments(commandLine.arguments.toList(), false)
    }

    // Runs only if decoderState was null on entry. Because decodeStrings assigns it during file
    // initialization, this branch depends on the public variable having been set back to null
    // afterwards. When it runs, it installs four empty handler slots.
    if (initialDecoderState == null) {
	ApplicationHandler.setHandlerSlots(arrayOfNulls<ApplicationHandler>(4))
    }
    return nativeApi
}

// Splits the packed data into chunks (each prefixed by its length) and decodes every chunk
private fun decodeStrings(): Array<String?> {
    // The result has exactly 21 slots. If the two passes together produce more chunks,
    // result[count++] throws ArrayIndexOutOfBoundsException.
    val result: Array<String?> = arrayOfNulls<String>(21)
    var count: Int = 0
    var encoded: String = ""
    var length: Int = "".length
    // The first pass's first chunk length is given here as the code of a character, 30. After
    // that, each chunk's length is read from the character that follows the previous chunk.
    var chunkLength: Int = '\u001e'.code
    decoderState = IntArray(1)
    // Starting at -1 means the index++ at the top of the loop reaches the first chunk's position.
    // For later chunks, the same increment steps past the length character.
    var index: Int = -1
    var key: Int = 16
    var secondPart: Boolean = false
    while (true) {
	index++
	val chunk: String = encoded.substring(index, index + chunkLength)
	result[count++] = decodeChars(key, prepareChars(chunk))
	index += chunkLength
	// While length characters remain in the current packed text, the loop reads the next length
	// and continues. When the end is reached, it either finishes or switches to the second pass.
	if (index < length) {
	    chunkLength = encoded[index].code
	    continue
	}
	if (secondPart) {
	    break
	}
	// The second pass resets the text, index and flag, starts with a first-chunk length of 19 and
	// uses key 106 instead of 16. count is not reset, so its results follow the first pass's
	// results in the same array.
	encoded = ""
	length = "".length
	chunkLength = '\u0013'.code
	index = -1
	key = 106
	secondPart = true
    }
    return result
}

/**
 * A single-character chunk has its one character XORed with 0x26 before the common transform.
 * Longer chunks are returned unchanged. An empty chunk makes the index 0 access throw.
 */
private fun prepareChars(initialChars: String): CharArray {
    val toCharArray: CharArray = initialChars.toCharArray()
    if (toCharArray.size < 2) {
	toCharArray[0] = (toCharArray[0].code xor 0x26).toChar()
    }

    return toCharArray
}

/**
 * Each character is XORed with the pass key XORed with a value chosen by its position modulo 7.
 * For example, with key 16, the character at position 8 uses 8 % 7 = 1, giving 16 xor 4 = 20. XOR
 * is its own inverse, so running this again with the same key restores the input.
 */
private fun decodeChars(state: Int, chars: CharArray): String {
    val size: Int = chars.size
    for (i in 0 until size) {
	chars[i] = (chars[i].code xor (state xor when (i % 7) {
	    0 -> 60
	    1 -> 4
	    2 -> 109
	    3 -> 98
	    4 -> 10
	    5 -> 45
	    else -> 38
	}
	)).toChar()
    }
    // intern makes equal results share one String instance in the JVM string pool.
    return String(chars).intern()
}
