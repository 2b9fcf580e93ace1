/*
 * Builds the Koin dependency graph for the enterprise features. lazyEnterpriseModule returns a
 * module that includes the serializer and per-qualifier modules, then declares one singleton per
 * service, each built from dependencies that get() resolves when Koin first asks for it. Shared
 * pieces are declared once and handed to many consumers, so those consumers see the same instance;
 * these include the machine config storage, the config manager, the cache manager factory, the
 * "modernClient" client, the shared HTTP client and the enterprise directory path. Qualifiers keep
 * apart several definitions of one type, and bind/binds expose one instance under extra
 * interfaces.
 */
package com.jetbrains.toolbox.enterprise

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.comms.EnterpriseAuthServiceHandler
import com.jetbrains.toolbox.enterprise.configuration.steps.VSCodeConfigurator
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProvider
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProviderCache
import com.jetbrains.toolbox.enterprise.fleet.EnterpriseFleetInfoFileEditor
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigDownloader
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigRefresher
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolLoadedPluginsClient
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseRestartNotificationPayloadComposer
import com.jetbrains.toolbox.enterprise.notifications.HttpUtilsConnector
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseInstallPluginProtocolHandler
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagFetcher
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsImporter
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsRefresher
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManager
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManagerImpl
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsStorage
import com.jetbrains.toolbox.enterprise.settings.vsc.EnterpriseAlreadyAppliedVsCodeSettingsCache
import com.jetbrains.toolbox.enterprise.settings.vsc.EnterpriseAlreadyInstalledExtensionsCache
import com.jetbrains.toolbox.enterprise.settings.vsc.EnterpriseVsCodeExtensionInstaller
import com.jetbrains.toolbox.enterprise.settings.vsc.EnterpriseVsCodeSettingsManager
import com.jetbrains.toolbox.enterprise.tools.EnterpriseAutoInstalledToolsCache
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.enterprise.vmoptions.CustomVmOptionHandlingStrategy
import com.jetbrains.toolbox.enterprise.vmoptions.EnterprisePredefinedVmOptionsProvider
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsPreprocessor
import com.jetbrains.toolbox.enterprise.vmoptions.XmxNotLessThanVmOptionHandlingStrategy
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtil
import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.LockedSettingsContributor
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import okio.Path
import okio.Path.Companion.toPath
import org.koin.core.module.Module
import org.koin.core.module.dsl.new
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

private val enterpriseSerializersModule = module {
}

/**
 * String qualifier whose value is "general". Koin compares string qualifiers by value, so the
 * named("general") lookups below for ProductInfo and UserSettingsScopeFactory hit the same key as
 * this val. Its value also supplies the clientType strings passed to several services.
 */
private val general = named("general")

/**
 * String qualifier whose value is "frontend". It separates the front-end VmOptionsUtil and
 * EnterpriseChannelExtensionModifier singletons from their "general" counterparts. It also matches
 * the named("frontend") lookup of UserSettingsScopeFactory.
 */
private val frontend = named("frontend")

private val enterpriseModule = module {
}

/**
 * Each call creates a new Module object. Its definitions take effect only once the module is
 * loaded into a Koin application. Within that application every single below yields one shared
 * instance, created lazily the first time it is requested.
 */
fun lazyEnterpriseModule(): Module = module {
    // Koin loads the included modules together with this one. Definitions the get() calls below
    // depend on can therefore come from them as well as from elsewhere in the loaded graph.
    includes(
        enterpriseSerializersModule,
        enterpriseModule(general),
        enterpriseModule(frontend),
    )

    // The downloader and the refresher below both receive the one EnterpriseMachineConfigStorage
    // singleton. They also share the provider's sharedClient, so anything either writes to storage
    // is seen by the other.
    single<EnterpriseMachineConfigDownloader> {
        // sharedClient is read from the CacheableHttpClientProvider once, when this singleton is
        // built. The downloader keeps that client object for its lifetime.
        EnterpriseMachineConfigDownloader(
            machineConfigStorage = get(),
            httpClient = get<CacheableHttpClientProvider>().sharedClient,
            enterpriseConfigManager = get(),
            enterpriseInvitationManager = get()
        )
    }

    single<EnterpriseMachineConfigRefresher> {
        EnterpriseMachineConfigRefresher(
            machineConfigStorage = get(),
            httpClient = get<CacheableHttpClientProvider>().sharedClient,
            tokenCache = get(),
            enterpriseConfigManager = get(),
        )
    }

    // The file lock is looked up by the string qualifier "machineConfigFileLock". That qualifier
    // has to match whatever definition provides the lock, or resolution fails when this singleton
    // is first requested.
    single<EnterpriseMachineConfigStorage> {
        EnterpriseMachineConfigStorage(
            fileLock = get(named("machineConfigFileLock")),
            blkUtils = get()
        )
    }

    // Registered under the EnterpriseConfigManager interface while the instance is an
    // EnterpriseConfigManagerImpl. Consumers that call get() with an inferred parameter type of
    // EnterpriseConfigManager receive this singleton.
    single<EnterpriseConfigManager> {
        EnterpriseConfigManagerImpl(
            storage = get(),
            localConfigManager = get()
        )
    }

    // The writer and the reader are chosen by explicit type plus string qualifier
    // ("invitationInfoWriter", "selectiveFileReader"). Several file readers and writers of the
    // same types exist, and the qualifier picks the right one.
    single<EnterpriseInvitationManager> {
        EnterpriseInvitationManagerImpl(
            invitationInfoWriter = get<EnterpriseSafeFileWriter>(named("invitationInfoWriter")),
            staticStorage = get<EnterpriseSafeFileReader>(named("selectiveFileReader")),
            httpClient = get<CacheableHttpClientProvider>().sharedClient,
        )
    }

    // The qualifier is derived from the handler class itself. Several ProtocolHandler singletons
    // can therefore coexist, one per class. JoinTbeCommandHandler further down fetches this exact
    // handler with the same qualifier.
    single<ProtocolHandler>(named<EnterpriseInstallInvitationProtocolHandler>()) {
        EnterpriseInstallInvitationProtocolHandler(
            tbeInvitationManager = get(),
            newEnterpriseInvitationManager = get()
        )
    }

    single<ProtocolHandler>(named<EnterpriseInstallPluginProtocolHandler>()) {
        // general.value is "general", so clientType becomes the string "general". The same value
        // is passed by every clientType argument in this module.
        EnterpriseInstallPluginProtocolHandler(
            intelliJClient = get(named("modernClient")),
            configManager = get(),
            storage = get(),
            clientType = (general.value).toString(),
            directoryProvider = get(named("enterpriseDirectory"))
        )
    }
    // A third ProtocolHandler definition, kept distinct from the other two by its class-based
    // qualifier.
    single<ProtocolHandler>(named<EnterpriseReauthenticationProtocolHandler>()) {
        EnterpriseReauthenticationProtocolHandler(
            intelliJClient = get(named("modernClient")),
            configManager = get()
        )
    }
    // The client and intelliJClient arguments resolve the same "modernClient" definition, so both
    // get one shared object. PageCreator is constructed directly rather than resolved through
    // Koin. Because this definition is a single, only one PageCreator is made for it.
    single<EnterpriseIntelliJAuthManager> {
        EnterpriseIntelliJAuthManager(
            client = get(named("modernClient")),
            intelliJClient = get(named("modernClient")),
            configManager = get(),
            uiPageCreator = PageCreator(),
            browser = get(),
            httpClient = get<CacheableHttpClientProvider>().sharedClient,
            jsonProvider = get(),
            clientType = (general.value).toString(),
            enterpriseCacheManagerFactory = get(),
            enterpriseDirectoryProvider = get(named("enterpriseDirectory"))
        )
    }

    // Registered as a CustomHeaderContributor under its own class qualifier. It is reachable only
    // with that qualifier, or by collecting all CustomHeaderContributor definitions.
    single<CustomHeaderContributor>(named<EnterpriseCustomHeaderContributor>()) {
        EnterpriseCustomHeaderContributor(
            intelliJAuthManager = get(),
            enterpriseInvitationManager = get(),
        )
    }

    single<EnterprisePredefinedVmOptionsProvider> {
        EnterprisePredefinedVmOptionsProvider(
            machineConfigStorage = get(),
            enterpriseConfigManager = get()
        )
    }

    single<EnterpriseDisabledPluginsManager> {
        EnterpriseDisabledPluginsManager(
            intelliJClient = get(named("modernClient")),
            localConfigManager = get(),
        )
    }

    // This manager draws on more shared singletons than any other definition here. It takes the
    // "modernClient" client, the shared HTTP client, the "rhizomeStorage" storage, the cache
    // manager factory and the enterprise directory path. Creating it forces each of those to be
    // created first if they do not exist yet.
    single<EnterprisePluginInstallationManager> {
        EnterprisePluginInstallationManager(
            localConfigManager = get(),
            enterpriseInvitationManager = get(),
            intellijClient = get(named("modernClient")),
            httpClient = get<CacheableHttpClientProvider>().sharedClient,
            eTagFetcher = get(),
            pluginTracker = get(),
            pluginsStorage = get(named("rhizomeStorage")),
            pluginUrlResolver = get(),
            jsonProvider = get(),
            pluginVerifier = get(),
            onboardingUtil = get(),
            clientType = (general.value).toString(),
            loadedPluginsClient = get(),
            cacheManagerFactory = get(),
            enterpriseDirectoryProvider = get(named("enterpriseDirectory")),
            telemetryIdHelper = get()
        )
    }

    // disabledPluginsManager resolves to the EnterpriseDisabledPluginsManager singleton declared
    // above. Notifications and plugin handling therefore work against one disabled-plugins state.
    single<EnterpriseNotificationManager> {
        EnterpriseNotificationManagerImpl(
            intelliJClient = get(named("modernClient")),
            localConfigManager = get(),
            disabledPluginsManager = get(),
            toolInstaller = get()
        )
    }

    single<EnterpriseToolOptionsProvider> {
        EnterpriseToolOptionsProvider(
            intelliJConfigManager = get(),
            enterpriseInvitationManager = get(),
            machineConfigStorage = get(),
            toolManager = get(),
        )
    }

    // new(::EnterpriseFeedFilterProvider) fills every constructor parameter with get(). The bind
    // makes the same instance available when FeedFilterProvider is requested.
    single<EnterpriseFeedFilterProvider> {
        new(::EnterpriseFeedFilterProvider)
    } bind FeedFilterProvider::class

    // One of several singletons bound to EnterpriseCacheManager, alongside the service cache, the
    // VS Code applied-settings cache and the auto-installed tools cache. Code that collects every
    // EnterpriseCacheManager through Koin receives each of them.
    single<EnterpriseFeedFilterProviderCache> {
        EnterpriseFeedFilterProviderCache(
            configManager = get<EnterpriseConfigManagerImpl>(),
            cacheManagerFactory = get(),
            enterpriseDirectoryProvider = get(named("enterpriseDirectory"))
        )
    } bind EnterpriseCacheManager::class

    single<EnterprisePluginDownloadUrlResolver> {
        EnterprisePluginDownloadUrlResolver(
            client = get(named("modernClient")),
            configManager = get(),
            storage = get(),
            clientType = (general.value).toString(),
            directoryProvider = get(named("enterpriseDirectory"))
        )
    }

    // The composer and the "modernClient"-based restarter below sit at the ends of a chain. The
    // payload composer feeds the restart notifier, which feeds EnterpriseIntelliJToolRestarter.
    // Requesting the restarter builds the notifier, and through it the composer.
    single<EnterpriseRestartNotificationPayloadComposer> {
        EnterpriseRestartNotificationPayloadComposer(
            intelliJClient = get(named("modernClient")),
            loadedPluginsClient = get()
        )
    }

    single<EnterpriseIntelliJToolRestartNotifier> {
        EnterpriseIntelliJToolRestartNotifier(
            payloadComposer = get(),
            httpUtilsConnector = get()
        )
    }

    single<EnterpriseIntelliJToolRestarter> {
        EnterpriseIntelliJToolRestarter(
            intellijClient = get(named("modernClient")),
            intelliJToolRestartNotifier = get(),
            tbePacketProvider = get(),
        )
    }

    single<EnterpriseSettingsControlIntervalsProvider> {
        EnterpriseSettingsControlIntervalsProvider(controlIntervalsFactory = get())
    }

    // Bound to EnterpriseForcedSettingsChecker, as is EnterpriseToolboxForcedSettingsChecker
    // further down. The interface therefore has two registered implementations, and all of them
    // can be collected as a group.
    single<EnterpriseToolForcedSettingsChecker> {
        EnterpriseToolForcedSettingsChecker(
            httpClient = get<CacheableHttpClientProvider>().sharedClient,
            configManager = get(),
            intelliJClient = get(named("modernClient")),
            jsonProvider = get(),
            cacheManagerFactory = get(),
            enterpriseDirectoryProvider = get(named("enterpriseDirectory"))
        )
    } bind EnterpriseForcedSettingsChecker::class

    single<EnterpriseServiceCache> {
        EnterpriseServiceCache(
            configManager = get<EnterpriseConfigManagerImpl>(),
            cacheManagerFactory = get(),
            enterpriseDirectoryProvider = get(named("enterpriseDirectory"))
        )
    } bind EnterpriseCacheManager::class

    // The file reader is picked by the "selectiveFileReader" qualifier, while safeFileWriter is
    // resolved by type alone.
    single<EnterpriseAlreadyAppliedVsCodeSettingsCache> {
        EnterpriseAlreadyAppliedVsCodeSettingsCache(
            configManager = get(),
            safeFileWriter = get(),
            selectiveFileReader = get(named("selectiveFileReader")),
            cacheManagerFactory = get(),
            enterpriseDirectoryProvider = get(named("enterpriseDirectory")),
            dispatcherProvider = get()
        )
    } bind EnterpriseCacheManager::class

    // The extensions cache reads and writes through the "installFileReader" and
    // "installFileWriter" definitions. It is shared by the VS Code settings manager and the
    // extension installer below, so both consult the same record of installed extensions.
    single<EnterpriseAlreadyInstalledExtensionsCache> {
        EnterpriseAlreadyInstalledExtensionsCache(
            installFileWriter = get(named("installFileWriter")),
            installFileReader = get(named("installFileReader")),
            cacheManagerFactory = get(),
            jsonProvider = get(),
            enterpriseDirectoryProvider = get(named("enterpriseDirectory")),
        )
    }

    // Both VS Code singletons take the same machine config storage and the same extensions cache.
    // VSCodeConfigurator then receives these two through its provider arguments.
    single<EnterpriseVsCodeSettingsManager> {
        EnterpriseVsCodeSettingsManager(
            machineConfigStorage = get(),
            alreadyAppliedSettingsCache = get(),
            alreadyInstalledExtensionsCache = get(),
        )
    }

    single<EnterpriseVsCodeExtensionInstaller> {
        EnterpriseVsCodeExtensionInstaller(
            machineConfigStorage = get(),
            alreadyInstalledExtensionsCache = get(),
            pluginUrlResolver = get()
        )
    }

    single<FusAssistantProvider>(named<EnterpriseFusAssistantProvider>()) {
        EnterpriseFusAssistantProvider(
            configManager = get()
        )
    }

    // The config manager is requested explicitly as EnterpriseConfigManagerImpl rather than
    // through the interface it is registered under above.
    single<EnterpriseToolInstaller> {
        EnterpriseToolInstaller(
            intelliJClient = get(named("modernClient")),
            enterpriseConfigManager = get<EnterpriseConfigManagerImpl>(),
            onboardingUtil = get(),
            tbeInstallationTelemetryReporter = get(),
            tbeStartupTelemetryReporter = get(),
            eventsCache = get(),
            eventsReporter = get(),
            disabledPluginsManager = get(),
            cacheManagerFactory = get(),
            enterpriseDirectoryProvider = get(named("enterpriseDirectory"))
        )
    }

    // The reader-writer is fetched with an explicit type and the
    // "autoInstalledToolsCacheReaderWriter" qualifier. This cache is also bound to
    // EnterpriseCacheManager.
    single<EnterpriseAutoInstalledToolsCache> {
        EnterpriseAutoInstalledToolsCache(
            autoInstalledToolsCacheReaderWriter = get<EnterpriseSafeFileReaderWriter>(named("autoInstalledToolsCacheReaderWriter")),
            configManager = get<EnterpriseConfigManagerImpl>(),
            machineConfigStorage = get(),
            jsonProvider = get(),
            enterpriseDirectoryProvider = get(named("enterpriseDirectory"))
        )
    } bind EnterpriseCacheManager::class

    single<EnterpriseToolboxSupportedVersionProvider> {
        EnterpriseToolboxSupportedVersionProvider(
            configManager = get(),
            httpClient = get<CacheableHttpClientProvider>().sharedClient,
            logger = get()
        )
    }

    // The version controller depends on the supported-version provider declared just above.
    // Creating the controller creates the provider, and with it a read of the shared HTTP client.
    single<EnterpriseToolboxVersionController> {
        EnterpriseToolboxVersionController(
            supportedVersionProvider = get(),
            logger = get()
        )
    }

    single<EnterpriseVmOptionsPreprocessor> {
        new(::EnterpriseVmOptionsPreprocessor)
    }

    // The bind exposes this strategy as CustomVmOptionHandlingStrategy. That is the type the
    // settings manager and the VM option utilities request through their
    // customVmOptionHandlingStrategy-style arguments.
    single<XmxNotLessThanVmOptionHandlingStrategy> {
        XmxNotLessThanVmOptionHandlingStrategy(
            defaultXmxSpecProvider = get(),
            logger = get(),
            intelliJClient = get(named("modernClient")),
            productInfoProvider = get()
        )
    } bind CustomVmOptionHandlingStrategy::class

    // One EnterpriseToolboxSettingsManagerImpl instance is served for four types: itself,
    // EnterpriseToolboxSettingsManager, EnterpriseToolboxSettingsProvider and
    // LockedSettingsContributor. Reads through the provider interface and writes through the
    // manager interface therefore act on the same object.
    single<EnterpriseToolboxSettingsManagerImpl> {
        EnterpriseToolboxSettingsManagerImpl(
            storage = get(),
            logger = get(),
            enterpriseLocalConfigManager = get(),
            customVmOptionHandlingStrategy = get(),
            dispatcherProvider = get()
        )
    } binds arrayOf(
        EnterpriseToolboxSettingsManager::class,
        EnterpriseToolboxSettingsProvider::class,
        LockedSettingsContributor::class,
    )

    // Unlike most consumers here, both the reader and the writer are chosen by string qualifier,
    // "selectiveFileReader" and "safeFileWriter".
    single<EnterpriseToolboxSettingsStorage> {
        EnterpriseToolboxSettingsStorage(
            selectiveFileReader = get(named("selectiveFileReader")),
            safeFileWriter = get(named("safeFileWriter"))
        )
    }

    single<EnterprisePluginSubscriptionsCleaner> {
        EnterprisePluginSubscriptionsCleaner(
            client = get(named("modernClient")),
            configManager = get(),
            directoryProvider = get(named("enterpriseDirectory"))
        )
    }

    // The qualifier named<EnterpriseInstallInvitationProtocolHandler>() must stay identical to the
    // one at the invitation handler definition. Otherwise this lookup finds no ProtocolHandler, or
    // a different one.
    single<JoinTbeCommandHandler> {
        JoinTbeCommandHandler(
            tbeProtocolHandler = get<ProtocolHandler>(named<EnterpriseInstallInvitationProtocolHandler>())
        )
    }

    single<JoinCwmInTbeCommandHandler> {
        JoinCwmInTbeCommandHandler(
            enterpriseConfigManager = get<EnterpriseConfigManagerImpl>(),
            cacheableHttpClientProvider = get(),
            jsonProvider = get()
        )
    }

    single<JoinPublicCwmCommandHandler> {
        JoinPublicCwmCommandHandler(
            enterpriseConfigManager = get<EnterpriseConfigManagerImpl>()
        )
    }

    // Both provider arguments are resolved by type. This configurator is also re-registered below
    // as a ToolRefreshHandler.
    single<VSCodeConfigurator> {
        VSCodeConfigurator(
            enterpriseVsCodeSettingsManagerProvider = get(),
            enterpriseVsCodeExtensionInstallerProvider = get(),
            configManager = get(),
            logger = get()
        )
    }

    // Returns the existing VSCodeConfigurator singleton instead of making a new one. The same
    // object is used whether it is requested as VSCodeConfigurator or as a ToolRefreshHandler with
    // this qualifier.
    single<ToolRefreshHandler>(named<VSCodeConfigurator>()) {
        get<VSCodeConfigurator>()
    }

    // This VmOptionsUtil is qualified with general and the one below with frontend. Each pulls the
    // UserSettingsScopeFactory carrying the matching string qualifier. For example,
    // named("general") here equals the general val, so the general utility never picks up the
    // front-end factory.
    single<VmOptionsUtil>(general) {
        EnterpriseVmOptionsUtils(
            productInfo = get(),
            multiProductDescriptors = get(),
            context = get(),
            userSettingsScopeFactory = get<UserSettingsScopeFactory>(named("general")),
            failedDirectoryProviderFactory = get(named("failedDirectory")),
            jsonProvider = get(),
            vmOptionsPreprocessorsProvider = get(),
            customVMOptionHandlingStrategyProvider = get(),
            fullVmOptionsProviderFactory = get(),
            vmOptionsProvider = get(),
            vmOptionWriter = get(),
            productInfoProvider = get(),
            logger = get(),
            vmOptionsValidator = get(),
            vmOptionWriterFactory = get(),
            vmOptionsConfig = get(),
            vmOptionsPreprocessor = get()
        )
    }

    // The front-end variant also takes fsLockCreator and vmOptionsStorageFactory, and it has no
    // vmOptionWriterFactory. Its argument list therefore differs from the general one, and the two
    // cannot be swapped.
    single<VmOptionsUtil>(frontend) {
        EnterpriseFrontEndVmOptionsUtils(
            productInfo = get(),
            multiProductDescriptors = get(),
            context = get(),
            userSettingsScopeFactory = get<UserSettingsScopeFactory>(named("frontend")),
            failedDirectoryProviderFactory = get(named("failedDirectory")),
            jsonProvider = get(),
            vmOptionsPreprocessorsProvider = get(),
            customVMOptionHandlingStrategyProvider = get(),
            fullVmOptionsProviderFactory = get(),
            vmOptionsProvider = get(),
            vmOptionWriter = get(),
            productInfoProvider = get(),
            logger = get(),
            fsLockCreator = get(),
            vmOptionsValidator = get(),
            vmOptionsConfig = get(),
            vmOptionsPreprocessor = get(),
            vmOptionsStorageFactory = get()
        )
    }

    // The two channel modifiers differ only in which ProductInfo they receive. The general one
    // uses the GeneralProductInfo type qualifier, the frontend one uses FrontEndProductInfo. Both
    // share the "simpleXmlBuilder" writer.
    single<EnterpriseChannelExtensionModifier>(general) {
        EnterpriseChannelExtensionModifier(
            productInfoProvider = get(named<EnterpriseGeneralServiceModule.GeneralProductInfo>()),
            xmlWriter = get(named("simpleXmlBuilder"))
        )
    }

    single<EnterpriseChannelExtensionModifier>(frontend) {
        EnterpriseChannelExtensionModifier(
            productInfoProvider = get(named<FrontEndProductInfoModule.FrontEndProductInfo>()),
            xmlWriter = get(named("simpleXmlBuilder"))
        )
    }

    // The refresher receives the auth manager and the fleet service from the graph. It is
    // re-exposed below as an ApplicationsRefreshStep.
    single<EnterpriseSettingsRefresher> {
        EnterpriseSettingsRefresher(
            httpClient = get<CacheableHttpClientProvider>().sharedClient,
            configManager = get(),
            authManager = get(),
            enterpriseFleetService = get(),
        )
    }

    // Aliases the EnterpriseSettingsRefresher singleton, so the refresh step and the refresher are
    // one object.
    single<ApplicationsRefreshStep>(named<EnterpriseSettingsRefresher>()) {
        get<EnterpriseSettingsRefresher>()
    }

    // The second EnterpriseForcedSettingsChecker implementation. Unlike the tool checker, it takes
    // the fleet events collector and the machine config storage instead of the cache manager
    // factory.
    single<EnterpriseToolboxForcedSettingsChecker> {
        EnterpriseToolboxForcedSettingsChecker(
            configManager = get(),
            fleetEventsCollector = get(),
            machineConfigStorage = get(),
            httpClient = get<CacheableHttpClientProvider>().sharedClient,
            intelliJClient = get(named("modernClient")),
            jsonProvider = get()
        )
    } bind EnterpriseForcedSettingsChecker::class

    // Registered as ToolInstaller<*> under its own class qualifier, so it does not collide with
    // other ToolInstaller definitions. It depends on the plugin installation manager and the
    // disabled-plugins manager singletons declared above.
    single<ToolInstaller<*>>(named<EnterprisePluginSubscriptionsImporter>()) {
        EnterprisePluginSubscriptionsImporter(
            machineConfigStorage = get(),
            configManager = get(),
            tbeMarketplaceServer = get(),
            machineConfigMarketplaceServers = get(),
            client = get(named("modernClient")),
            disabledPluginsManager = get(),
            pluginInstallManager = get(),
            eventsCache = get(),
            eventsReporter = get(),
            tbeInstallationTelemetryReporter = get(),
            onboardingUtil = get(),
            directoryProvider = get(named("enterpriseDirectory"))
        )
    }

    // ProductInfo is chosen with the GeneralProductInfo type qualifier. The bind also serves this
    // instance when EnterpriseLicenseLimitStatusProvider is requested.
    single<EnterpriseLicenseLimitStatusManager> {
        EnterpriseLicenseLimitStatusManager(
            configManager = get<EnterpriseConfigManagerImpl>(),
            cacheableHttpClientProvider = get(),
            enterpriseIntelliJAuthManager = get(),
            productInfo = get<ProductInfo>(named<EnterpriseGeneralServiceModule.GeneralProductInfo>()),
        )
    } bind EnterpriseLicenseLimitStatusProvider::class

    single<EnterpriseServerReachabilityChecker> {
        EnterpriseServerReachabilityChecker(
            configManager = get<EnterpriseConfigManagerImpl>(),
            cacheableHttpClientProvider = get(),
        )
    }

    single<EnterpriseBlockingLoginChecker> {
        EnterpriseBlockingLoginChecker(
            httpClient = get<CacheableHttpClientProvider>().sharedClient,
            configManager = get<EnterpriseConfigManagerImpl>(),
            localConfigManager = get(),
        )
    }

    single<EnterpriseFleetInfoFileEditor> {
        new(::EnterpriseFleetInfoFileEditor)
    }

    // Registered under the string qualifier "enterprise", so only lookups that give that qualifier
    // receive this verifier.
    single<IntelliJPluginVerifier>(named("enterprise")) {
        new(::IntelliJPluginVerifier)
    }

    single<EnterpriseIntelliJToolLoadedPluginsClient> {
        new(::EnterpriseIntelliJToolLoadedPluginsClient)
    }

    single<EnterprisePluginETagFetcher> {
        new(::EnterprisePluginETagFetcher)
    }

    single<HttpUtilsConnector> {
        new(::HttpUtilsConnector)
    }

    // Most caches above take this factory. It pulls the writer and the reader by type without
    // qualifiers, plus the locks manager.
    single<EnterpriseCacheManagerFactory> {
        EnterpriseCacheManagerFactory(
            safeFileWriter = get<EnterpriseSafeFileWriter>(),
            selectiveFileReader = get<EnterpriseSafeFileReader>(),
            locksManager = get()
        )
    }

    single<IDESMetricsImpl> {
        IDESMetricsImpl(
            feedService = get(),
            loggerProvider = get(),
        )
    } bind IDESMetrics::class

    single<EnterpriseToolTerminatorFactory> {
        EnterpriseToolTerminatorFactory(
            configManager = get(),
            expiredTokenChecker = get(),
        )
    }

    // Root of the enterprise cache tree. It joins tbeCacheDirectoryPath, the literal segment
    // "enterprise" and the general product's code using okio's / operator. For example, "/cache"
    // with product code "AB" yields "/cache/enterprise/AB". Many definitions above receive this
    // path as enterpriseDirectory or directoryProvider.
    single<Path>(named("enterpriseDirectory")) {
        val productInfo = get<ProductInfo>(named("general"))
        val tempDir = get<String>(named("tbeCacheDirectoryPath"))
        (tempDir.toPath() / "enterprise" / productInfo.productCode)
    }

    // Adds one more segment under the same root. Continuing the example, this gives
    // "/cache/enterprise/AB/autoInstalledTools". The other named Path singletons below follow the
    // same pattern, each with its own final segment.
    single<Path>(named("autoInstalledToolsCache")) {
        val productInfo = get<ProductInfo>(named("general"))
        val tempDir = get<String>(named("tbeCacheDirectoryPath"))
        (tempDir.toPath() / "enterprise" / productInfo.productCode / "autoInstalledTools")
    }

    // Resolves to the root plus "productFilters", for example
    // "/cache/enterprise/AB/productFilters". The Koin qualifier "feedFilterCache" differs from
    // that last segment.
    single<Path>(named("feedFilterCache")) {
        val productInfo = get<ProductInfo>(named("general"))
        val tempDir = get<String>(named("tbeCacheDirectoryPath"))
        (tempDir.toPath() / "enterprise" / productInfo.productCode / "productFilters")
    }

    // Resolves to the root plus "persistentSettings". Because each single is computed once,
    // changing tbeCacheDirectoryPath later does not move an already-created path.
    single<Path>(named("toolboxSettingsStorage")) {
        val productInfo = get<ProductInfo>(named("general"))
        val tempDir = get<String>(named("tbeCacheDirectoryPath"))
        (tempDir.toPath() / "enterprise" / productInfo.productCode / "persistentSettings")
    }

    // Resolves to the root plus "fleetInfo", for example "/cache/enterprise/AB/fleetInfo".
    single<Path>(named("fleetInfo")) {
        val productInfo = get<ProductInfo>(named("general"))
        val tempDir = get<String>(named("tbeCacheDirectoryPath"))
        (tempDir.toPath() / "enterprise" / productInfo.productCode / "fleetInfo")
    }

    // Resolves to the root plus "enterpriseServices", for example
    // "/cache/enterprise/AB/enterpriseServices".
    single<Path>(named("enterpriseServices")) {
        val productInfo = get<ProductInfo>(named("general"))
        val tempDir = get<String>(named("tbeCacheDirectoryPath"))
        (tempDir.toPath() / "enterprise" / productInfo.productCode / "enterpriseServices")
    }

    // Resolves to the root plus "vsCodeAppliedSettings", for example
    // "/cache/enterprise/AB/vsCodeAppliedSettings".
    single<Path>(named("vsCodeAppliedSettings")) {
        val productInfo = get<ProductInfo>(named("general"))
        val tempDir = get<String>(named("tbeCacheDirectoryPath"))
        (tempDir.toPath() / "enterprise" / productInfo.productCode / "vsCodeAppliedSettings")
    }

    // Resolves to the root plus "autoInstalledExtensions", for example
    // "/cache/enterprise/AB/autoInstalledExtensions".
    single<Path>(named("autoInstalledExtensions")) {
        val productInfo = get<ProductInfo>(named("general"))
        val tempDir = get<String>(named("tbeCacheDirectoryPath"))
        (tempDir.toPath() / "enterprise" / productInfo.productCode / "autoInstalledExtensions")
    }

    // The qualifier is the string "/enterprise-auth", and code must use that exact string to look
    // this handler up by name. The bind also makes it available as a StationServiceRequestHandler.
    // It shares the auth manager singleton with the other consumers above.
    single<EnterpriseAuthServiceHandler>(named("/enterprise-auth")) {
        EnterpriseAuthServiceHandler(
            enterpriseIntelliJAuthManager = get(),
            enterpriseConfigManager = get<EnterpriseConfigManagerImpl>(),
            jsonProvider = get()
        )
    } bind StationServiceRequestHandler::class
}
