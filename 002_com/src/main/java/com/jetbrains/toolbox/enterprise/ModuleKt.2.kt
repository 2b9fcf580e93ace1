/*
 * Builds the Koin dependency graph for the enterprise feature: lazyEnterpriseModule first includes
 * the serializer definitions, then declares one lazily created singleton per enterprise service,
 * plus three named Path values. Services find their collaborators through get(), so declaration
 * order inside the module does not matter; a definition is only run when something first asks for
 * it. The three paths form a chain: localConfigDir gives settings.json, and its parent directory
 * is the base for the enterprise directory and the installed-tools file. Several services are also
 * registered under shared interfaces through bind or binds, so a getAll on ProtocolHandler or
 * EnterpriseForcedSettingsChecker returns more than one instance.
 */
@file:JvmName("ModuleKt")

package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProvider
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseRestartNotificationPayloadComposer
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseInstallPluginProtocolHandler
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsImporter
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseResetSettingsHandler
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsRefresher
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManager
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManagerImpl
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsStorage
import com.jetbrains.toolbox.enterprise.tools.EnterpriseAutoInstalledToolsCache
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.enterprise.vmoptions.CustomVmOptionHandlingStrategy
import com.jetbrains.toolbox.enterprise.vmoptions.EnterprisePredefinedVmOptionsProvider
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsPreprocessor
import com.jetbrains.toolbox.enterprise.vmoptions.XmxNotLessThanVmOptionHandlingStrategy
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler
import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.LockedSettingsContributor
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import okio.Path
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Holds the definitions that enterpriseSerializers() adds, as a separate module that
 * lazyEnterpriseModule can pull in with includes.
 */
private val enterpriseSerializersModule: Module = module {
  enterpriseSerializers()
}

// Koin module for the enterprise feature: registers the enterprise singletons and the paths they store data in.
val lazyEnterpriseModule = module {
  // Loading this module also loads the serializer definitions, which later entries resolve through
  // arguments such as serializers = get(), serializer = get() and eventSerializer = get().
  includes(enterpriseSerializersModule)

  single {
    // This named Path is declared near the end of this module; Koin resolves it only when this
    // lambda runs, so its later position still works.
    val enterpriseDirectory = get<Path>(named("enterpriseDirectory"))
    // The enterprise directory is localConfigDir/config/eap, so going up two levels gives
    // localConfigDir itself: with localConfigDir at /cfg, enterpriseDirectory is /cfg/config/eap
    // and configDirectory is /cfg. The !! cannot fail for the path built in this module, because
    // it always has those two trailing segments.
    val configDirectory = enterpriseDirectory.parent!!.parent!!

    // getOrNull passes null for the network settings, navigation and tray icon dependencies when
    // no definition for them is loaded; every other argument uses get() and throws if it cannot be
    // resolved. The notifications dependency receives the string "account.notifications" through
    // parametersOf.
    ToolboxEnterpriseAccountProvider(
        uiComponentModelHolderFactory = get(),
        enterpriseEmailInputFieldProvider = get(),
        instance = get(),
        mediator = get(),
        enterpriseEmailSerializer = get(),
        networkSettingsProvider = getOrNull(),
        navigationProvider = getOrNull(),
        store = get(named("userStorage")),
        accountToIconMapper = get(),
        appNotifications = get { parametersOf("account.notifications") },
        configDirectory = configDirectory,
        trayIconManager = getOrNull(),
        shouldUseDefaultAvatar = false,
        appConfig = get(),
        serializers = get())
  }

  single {
    EnterpriseConfigManager(instance = get())
  }

  // binds makes this single instance resolvable as EnterpriseInvitationManager and as
  // ProtocolHandler as well. Both lookups return the same object, not two copies.
  single {
    EnterpriseInvitationManagerImpl(
        enterpriseInstance = get(),
        apiClientProvider = get(),
        navigationProvider = get(),
        store = get(named("invitations")),
        subscriptionService = get(),
        accountToIconMapper = get(),
        appConfig = get(),
        appNotifications = get(named("invitation-notifications")),
        dialogController = get(),
        notifications = get(),
        createDialogCommandProvider = get(),
        enterpriseLicenseLimitStatusProvider = get(),
        serializer = get(),
        eventSerializer = get()
      )
  }.binds(
      arrayOf(
          EnterpriseInvitationManager::class,
          ProtocolHandler::class
      )
  )

  // A second definition bound to ProtocolHandler, so code that collects every ProtocolHandler sees
  // this one alongside the invitation manager.
  single {
    EnterpriseInstallPluginProtocolHandler(
        events = get(),
        enterpriseInstance = get(),
        jreManager = get(),
        environment = get(),
        configurations = get(),
        remoteDialogService = get(),
        eventFlowStarter = get(),
        subscriptionService = get(),
        rateLimiter = get()
    )
  }.bind(ProtocolHandler::class)

  single {
    EnterpriseIntelliJAuthManager(
        instance = get(),
        authorizationProvider = get(),
        oAuthIdentityApi = get()
    )
  }

  // Works with two paths declared at the end of this module: the settings.json file under the
  // toolboxSettingsStorage name and the config/eap enterprise directory. The instance is also
  // exposed as ResetToolSettingsHandler.
  single {
    EnterpriseResetSettingsHandler(
        storage = get(named("toolboxSettingsStorage")),
        coroutineScope = get(),
        enterpriseDirectory = get(named("enterpriseDirectory")),
        eventFlowStarter = get())
  }.bind(ResetToolSettingsHandler::class)

  single {
    EnterpriseCustomHeaderContributor(enterpriseInstance = get())
  }.bind(CustomHeaderContributor::class)

  single {
    EnterprisePredefinedVmOptionsProvider(instance = get())
  }

  // Combines the predefined VM options with the forced settings; the manager below takes this
  // calculator as a dependency.
  single {
    EnterpriseVmOptionsChangesCalculator(
        vmOptionsProvider = get(),
        forcedSettingsProvider = get())
  }

  single {
    EnterpriseVmOptionsManager(
        clock = get(),
        vmOptionsChangesCalculator = get(),
        vmOptionsStorage = get())
  }

  // Reads the store qualified as disabledPlugins, the same qualifier that the settings refresher
  // resolves for its disabledPluginsStore.
  single {
    EnterpriseDisabledPluginsChangesCalculator(
        instance = get(),
        storage = get(named("disabledPlugins")),
        forcedSettingsProvider = get())
  }

  single {
    EnterpriseDisabledPluginsManager(
        application = get(),
        clock = get(),
        availableProductsCache = get(),
        loadedPluginsProvider = get(),
        disabledPluginsChangesCalculator = get())
  }

  single {
    EnterprisePluginChannelDetector(
        availableProductsCache = get(),
        serializer = get(),
        environment = get())
  }

  single {
    EnterpriseRequiredPluginsManager(
        instance = get(),
        navigationProvider = get(),
        installedToolsStore = get(),
        forcedSettingsProvider = get(),
        eTagProvider = get(),
        channelDetector = get(),
        pluginsByChannelStore = get()
    )
  }

  single {
    EnterprisePluginsBatchLoader(
        serializer = get(),
        instance = get(),
        installedPluginsDetailsProvider = get(),
        coroutineScope = get())
  }

  // installedProductsProvider uses getOrNull, so this manager is still created, with null, when
  // that provider is not defined.
  single {
    EnterprisePluginInstallationManager(
        instance = get(),
        environment = get(),
        installedProductsProvider = getOrNull(),
        downloadUrlResolver = get(),
        installer = get(),
        eTagProvider = get(),
        pluginsToSubscriptionsCache = get(),
        pluginsByChannelStore = get(),
        subscriptionService = get())
  }

  single {
    EnterpriseNotificationManager(
        instance = get(),
        uiConfigParser = get(),
        composer = get(),
        intellJToolRestartNotifier = get(),
        pluginsByChannelStore = get())
  }

  single {
    EnterpriseToolOptionsProvider(instance = get())
  }

  single {
    EnterpriseFeedFilterProvider(instance = get())
  }.bind(FeedFilterProvider::class)

  // The ETag provider is shared: the required plugins manager, the installation manager and the
  // subscriptions importer all resolve this same singleton.
  single {
    EnterprisePluginETagProvider(
        coroutineScope = get(),
        availableProductsCache = get(),
        pluginsByChannelStore = get(),
        pluginsBatchLoader = get())
  }

  single {
    EnterprisePluginInstaller(
        subscriptionService = get(),
        pluginDownloadService = get(),
        enterprisePluginSubscriptionsPathResolver = get(),
        cacheDir = get())
  }

  single {
    EnterprisePluginDownloadUrlResolver(rateLimiter = get())
  }

  single {
    EnterpriseRestartNotificationPayloadComposer(
        enterpriseInstance = get(),
        environment = get(),
        installedToolsStore = get())
  }

  single {
    EnterpriseIntelliJToolRestartNotifier(
        environment = get(),
        platformNotifications = get(),
        payloadComposer = get())
  }

  single {
    EnterpriseIntelliJToolRestarter()
  }

  single {
    EnterpriseSettingsControlIntervalsProvider(configurations = get())
  }

  // One of two definitions bound to EnterpriseForcedSettingsChecker; the toolbox checker declared
  // further down is the other.
  single {
    EnterpriseToolForcedSettingsChecker(instance = get())
  }.bind(EnterpriseForcedSettingsChecker::class)

  // Registered as an ApplicationsRefreshStep and wired to both stores qualified disabledPlugins
  // and forcedSettings, along with the disabled plugins manager and a forced settings checker.
  single {
    EnterpriseSettingsRefresher(
        interval = get(),
        instance = get(),
        navigationProvider = get(),
        enterpriseDisabledPluginsManager = get(),
        enterpriseForcedSettingsChecker = get(),
        disabledPluginsStore = get(named("disabledPlugins")),
        forcedSettingsStore = get(named("forcedSettings")),
        coroutineScope = get())
  }.bind(ApplicationsRefreshStep::class)

  single {
    EnterpriseToolInstaller(
        instance = get(),
        installedProductsProvider = get(),
        navigationProvider = get(),
        coroutineScope = get(),
        autoInstalledToolsCache = get(),
        fileSystemService = get(),
    )
  }

  // Its storage is the named Path localConfigDir/.installedTools.json declared at the end of this
  // module.
  single {
    EnterpriseAutoInstalledToolsCache(storage = get(named("autoInstalledToolsCache")))
  }

  single {
    EnterpriseToolboxSupportedVersionProvider(
        instance = get(),
        navigationProvider = get(),
        configurations = getOrNull(),
        networkSettingsProvider = get())
  }

  single {
    EnterpriseToolboxVersionController(instance = get())
  }

  single {
    EnterpriseVmOptionsPreprocessor(environment = get())
  }

  single {
    XmxNotLessThanVmOptionHandlingStrategy(configurations = get())
  }.bind(CustomVmOptionHandlingStrategy::class)

  // One instance answers requests for the settings manager, the settings provider and
  // LockedSettingsContributor, so state held in it is seen through all three types.
  single {
    EnterpriseToolboxSettingsManagerImpl(
        instance = get(),
        storage = get(),
    )
  }.binds(
      arrayOf(
          EnterpriseToolboxSettingsManager::class,
          EnterpriseToolboxSettingsProvider::class,
          LockedSettingsContributor::class
      )
  )

  single {
    EnterpriseToolboxForcedSettingsChecker(instance = get())
  }.bind(EnterpriseForcedSettingsChecker::class)

  // Uses the same settings.json path as the reset handler, so both work on one file.
  single {
    EnterpriseToolboxSettingsStorage(storage = get(named("toolboxSettingsStorage")))
  }

  single {
    EnterprisePluginSubscriptionsPathResolver(context = get())
  }

  single {
    EnterprisePluginSubscriptionsCleaner(
        instance = get(),
        subscriptionService = get(),
        installedToolsStore = get(),
        pluginsToSubscriptionsCache = get(),
        pluginsByChannelStore = get(),
        scope = get())
  }

  // The three join command handlers that follow take the same two dependencies and differ only in
  // their class.
  single {
    JoinTbeCommandHandler(
        mediator = get(),
        appLocalizableStringsProvider = get())
  }

  single {
    JoinCwmInTbeCommandHandler(
        mediator = get(),
        appLocalizableStringsProvider = get())
  }

  single {
    JoinPublicCwmCommandHandler(
        mediator = get(),
        appLocalizableStringsProvider = get())
  }

  single {
    EnterpriseToolConfigurationStepsFactory(instance = get())
  }

  single {
    EnterpriseToolsReconfigurator(
        instance = get(),
        installedToolsStore = get()
    )
  }

  // Pulls together the channel detector, ETag provider, batch loader, notification manager and
  // required plugins manager defined above, and is exposed as a ToolInstaller.
  single {
    EnterprisePluginSubscriptionsImporter(
        enterpriseInstance = get(),
        coroutineScope = get(),
        pluginsToSubscriptionsCache = get(),
        enterprisePluginChannelDetector = get(),
        eTagProvider = get(),
        enterprisePluginsBatchLoader = get(),
        subscriptionService = get(),
        enterpriseNotificationManager = get(),
        enterpriseRequiredPluginsManager = get(),
        pluginsByChannelStore = get())
  }.bind(ToolInstaller::class)

  // Bound to EnterpriseLicenseLimitStatusProvider, which is how the invitation manager receives it
  // through enterpriseLicenseLimitStatusProvider = get().
  single {
    EnterpriseLicenseLimitStatusManager(logger = get())
  }.bind(EnterpriseLicenseLimitStatusProvider::class)

  single {
    EnterpriseToolConfigurator(
        instance = get(),
        installedToolsStore = get(),
        navigationProvider = get())
  }.bind(ToolConfigurator::class)

  // Registered only under the ToolReconfigurator type and the disableEnterpriseModeConfigurator
  // qualifier, so callers must request it with that exact name. The reset handler and IntelliJ
  // auth manager are defined in this module, so getOrNull yields null for them only when they
  // cannot be resolved.
  single<ToolReconfigurator>(named("disableEnterpriseModeConfigurator")) {
    EnterpriseModeDisabledToolReconfigurator(
        instance = get(),
        navigationProvider = get(),
        enterpriseTemplate = get(named("enterpriseTemplate")),
        pluginsToSubscriptionsCache = get(),
        enterprisePluginsSubscriptionsCleaner = get(),
        enterpriseResetSettingsHandler = getOrNull(),
        enterpriseIntelliJAuthManager = getOrNull())
  }

  single {
    EnterpriseToolTerminatorFactory(restarter = get())
  }

  // Despite its name, settingsDir holds the settings.json file path, so its parent is
  // localConfigDir: with localConfigDir at /cfg the result is /cfg/config/eap. The !! holds
  // because that path always ends in a file segment.
  single<Path>(named("enterpriseDirectory")) {
    val settingsDir = get<Path>(named("toolboxSettingsStorage"))
    val toolboxDirectory = settingsDir.parent!!
    toolboxDirectory / "config" / "eap"
  }

  // Same parent step as above, giving /cfg/.installedTools.json for localConfigDir /cfg.
  single<Path>(named("autoInstalledToolsCache")) {
    val toolboxDirectory = get<Path>(named("toolboxSettingsStorage")).parent!!
    toolboxDirectory / ".installedTools.json"
  }

  // The root of the path chain; localConfigDir is not declared in this module, so a loaded module
  // must provide it, or resolving any of the three paths, and every service built on them, throws.
  single<Path>(named("toolboxSettingsStorage")) {
    val localConfigDir = get<Path>(named("localConfigDir"))
    localConfigDir / "settings.json"
  }
}
