/*
 * Registers the enterprise features with Koin: account state, machine config files, the license,
 * reachability and invitation managers, plugin download and install, VM options, settings
 * enforcement, VS Code caches, and the protocol and station handlers. Most definitions are
 * singletons, so every consumer shares one instance, and several classes are bound to a shared
 * interface so that consumers collecting them with getAll receive each one. File locations are
 * chained through named qualifiers: "enterpriseDirectory" sits under the Toolbox data location,
 * and the cache and storage paths resolve beneath it. Definitions are split into a lazy module and
 * an eager module, and the public enterpriseModule includes both so the eager singletons can
 * resolve their dependencies from the lazy ones.
 */
package com.jetbrains.toolbox.enterprise

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.enterprise.comms.EnterpriseTokenUpdateHandler
import com.jetbrains.toolbox.enterprise.comms.EnterpriseTokenUpdateMetaInfo
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProvider
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseRestartNotificationPayloadComposer
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseInstallPluginProtocolHandler
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetectorImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloader
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloaderImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManagerImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProviderImpl
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseResetSettingsHandler
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsController
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsRefresher
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolSettingsConfiguratorFactory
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
import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.LockedSettingsContributor
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstaller

import okio.Path

import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import com.jetbrains.toolbox.enterprise.settings.UnauthorizedConfigManager
import com.jetbrains.toolbox.enterprise.settings.UnauthorizedConfigManagerImpl
import com.jetbrains.toolbox.enterprise.settings.UnauthorizedConfigProviderImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinPublicCwmCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinTbeCommandHandlerImpl
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogManager
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionImplModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.FrontendEnterpriseChannelExtensionImplModifier
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterprisePluginPreventerSync
import com.jetbrains.toolbox.platform.plugins.PluginPreventionSource
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactoryImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinCwmInTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsImporter
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginVerifier
import com.jetbrains.toolbox.enterprise.settings.vsc.EnterpriseAlreadyAppliedVsCodeSettingsCache
import com.jetbrains.toolbox.enterprise.settings.vsc.EnterpriseAlreadyInstalledExtensionsCache
import com.jetbrains.toolbox.enterprise.settings.vsc.EnterpriseVsCodeExtensionInstaller
import com.jetbrains.toolbox.enterprise.settings.vsc.EnterpriseVsCodeSettingsManager
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.vscode.enterprise.configuration.SettingEntry
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import org.koin.dsl.module

/**
 * Kept separate and included by the lazy module; a factory, so each request builds a new
 * registrar, and the bind adds it to any lookup of ExtensionRegistrar.
 */
private val enterpriseSerializersModule = module {
  factory {
    EnterpriseExtensionRegistrar()
  } bind ExtensionRegistrar::class
}

/**
 * Singletons here are built on first request, not when Koin starts, so an unused feature never
 * touches its files or services.
 */
private val lazyEnterpriseModule = module {
  includes(enterpriseSerializersModule)

  // Read once from AccountManager at first request; later requests get that same object, not a
  // fresh read of the property.
  single { get<AccountManager>().enterprise }

  single<EnterpriseConfigManager> { EnterpriseConfigManagerImpl(enterpriseMachineConfigStorage = get(), coroutineScope = get()) }

  // One instance answers both as the manager and as EnterpriseLicenseLimitStatusProvider, so what
  // the manager records is what the provider exposes.
  single { EnterpriseLicenseLimitStatusManager() } bind EnterpriseLicenseLimitStatusProvider::class
  single<EnterpriseServerReachabilityChecker> { EnterpriseServerReachabilityCheckerImpl(get()) }
  // The provider is built inline and not registered, so only this manager holds it.
  single<UnauthorizedConfigManager> { UnauthorizedConfigManagerImpl(UnauthorizedConfigProviderImpl(get()), get(), get()) }
  // One manager serves as both provider and presenter, so both roles share its state.
  single { ToolboxVersionUpdateDialogManager() } binds arrayOf(ToolboxVersionUpdateDialogProvider::class, ToolboxVersionUpdateDialogPresenter::class)

  // The modifier is asked for unqualified (this module) and as "general" (intellij, tools): the same instance.
  single<EnterpriseChannelExtensionModifier> { EnterpriseChannelExtensionImplModifier() }
  single<EnterpriseChannelExtensionModifier>(named("general")) { get<EnterpriseChannelExtensionModifier>() }
  // A different class under its own qualifier; asking for the modifier unqualified or as "general"
  // never returns this one.
  single<EnterpriseChannelExtensionModifier>(named("frontend")) { FrontendEnterpriseChannelExtensionImplModifier() }

  // Also listed among PluginPreventionSource instances, so code gathering prevention sources
  // includes the enterprise one.
  single { EnterprisePluginPreventerSync(get(), get()) } bind PluginPreventionSource::class

  // command line install startup actions
  single<JoinTbeCommandHandler> { JoinTbeCommandHandlerImpl(get()) }
  // Each handler gets its dependencies by type; a missing definition fails when the handler is
  // first requested, not at startup.
  single<JoinPublicCwmCommandHandler> { JoinPublicCwmCommandHandlerImpl(get()) }
  single<JoinCwmInTbeCommandHandler> { JoinCwmInTbeCommandHandlerImpl(get(), get(), get(), get(), get()) }

  single { EnterprisePluginSubscriptionsPathResolver(get()) }
  // Bound to ToolInstaller, so it runs wherever all tool installers are gathered.
  single { EnterprisePluginSubscriptionsImporter(get(), get(), get()) } bind ToolInstaller::class
  // Only the "enterprise" plugin downloader verifies what it fetches.
  single<IntelliJPluginVerifier>(named("enterprise")) { EnterprisePluginVerifier(get(), get(), get()) }

  // VS Code and its relatives: the extensions installed and the settings applied, each cached in its own file.
  single<EnterpriseCacheManagerFactory> { EnterpriseCacheManagerFactoryImpl(get()) }
  // The factory gets the file path from the "vsCodeAppliedSettings" qualifier, a serializer for a
  // list of SettingEntry and an empty list of that type.
  single { EnterpriseAlreadyAppliedVsCodeSettingsCache(get<EnterpriseCacheManagerFactory>().create(get(named("vsCodeAppliedSettings")), ListSerializer(SettingEntry.serializer()), listOf())) }
  // Extension ids are kept as a set of strings, so an id recorded twice is stored once.
  single { EnterpriseAlreadyInstalledExtensionsCache(get<EnterpriseCacheManagerFactory>().create(get(named("autoInstalledExtensions")), SetSerializer(String.serializer()), setOf())) }
  single { EnterpriseVsCodeSettingsManager(get()) }
  single { EnterpriseVsCodeExtensionInstaller(get(), get()) }

  // The TbeConfigType values act as qualifiers: ADMIN points to a machine-wide file in system app
  // data, USER to a file in the Toolbox data location; both share one file name.
  single(TbeConfigType.ADMIN) { StandardPaths.getSystemAppData().resolve("enterprise-config.json") }
  single(TbeConfigType.USER) { get<WellKnownPaths>().toolboxDataLocation.resolve("enterprise-config.json") }

  single {
    // Both paths are looked up by qualifier, so swapping the two qualifiers would swap which file
    // is treated as the admin config.
    EnterpriseMachineConfigStorage(
      adminConfigPath = get(qualifier = TbeConfigType.ADMIN),
      userConfigPath = get(qualifier = TbeConfigType.USER),
      fileSystem = get(),
      filePermissions = get(),
    )
  }

  // One instance is both the invitation manager and a ProtocolHandler, so invitations from links
  // and from other callers share its state.
  single {
    EnterpriseInvitationManagerImpl(get(), get(), get(), get(), get(), get())
  } binds arrayOf(EnterpriseInvitationManager::class, ProtocolHandler::class)

  single {
    // Bound to ProtocolHandler alongside the invitation and reauthentication handlers; every
    // handler bound this way is visible to code gathering all ProtocolHandler instances.
    EnterpriseInstallPluginProtocolHandler(get(), get(), get(), get(), get(), get(), get(), get(), get())
  } bind ProtocolHandler::class

  single { EnterpriseReauthenticationProtocolHandler(get(), get(), get()) } bind ProtocolHandler::class

  // An IDE's token push over the station: the server finds the handler by this endpoint qualifier and the handler type.
  single(named(EnterpriseTokenUpdateMetaInfo.endpoint)) { EnterpriseTokenUpdateHandler(get(), get(), get()) } bind StationServiceRequestHandler::class

  single<EnterpriseIntelliJAuthManager> {
    // getAll gathers every definition of the last parameter's type; with none registered it gets
    // an empty list.
    EnterpriseIntelliJAuthManagerImpl(get(), get(), get(), get(), get(), getAll())
  }

  single {
    EnterpriseToolConfigurator(get(), get(), get(), get())
  } bind ToolConfigurator::class

  single {
    EnterpriseResetSettingsHandler(get(), get())
  } bind ResetToolSettingsHandler::class

  single {
    EnterpriseCustomHeaderContributor(get())
  } bind CustomHeaderContributor::class

  single {
    EnterprisePredefinedVmOptionsProvider()
  }

  single {
    EnterpriseVmOptionsChangesCalculator(get(), get(), get())
  }

  single {
    EnterpriseVmOptionsManager(get(), get())
  }

  single<EnterprisePluginDownloader> {
    EnterprisePluginDownloaderImpl(get(), get(), get(), get())
  }

  single {
    EnterpriseDisabledPluginsChangesCalculator(get())
  }

  single {
    // Built from a list of every registered instance of the parameter's type, so adding such a
    // definition changes its input without touching this line.
    EnterpriseDisabledPluginsManager(getAll())
  }

  single<EnterprisePluginChannelDetector> {
    EnterprisePluginChannelDetectorImpl(get(), get())
  }

  single {
    EnterpriseRequiredPluginsManager(get(), get(), get(), get(), get())
  }

  single {
    EnterprisePluginsBatchLoader(get(), get(), get(), get(), get(), get(), get())
  }

  single<EnterprisePluginInstallationManager> {
    EnterprisePluginInstallationManagerImpl(get(), get(), get(), get(), get(), get())
  }

  single {
    EnterpriseNotificationManager(get())
  }

  single<EnterpriseToolOptionsProvider> {
    EnterpriseToolOptionsProviderImpl(get(), get(), get())
  }

  single {
    EnterpriseFeedFilterProvider(get(), get(), get())
  } bind FeedFilterProvider::class

  single {
    EnterprisePluginETagProvider(get(), get(), get())
  }

  single {
    // The first argument is the list of all registered instances of its type; the rest are single
    // lookups.
    EnterprisePluginInstaller(getAll(), get(), get(), get())
  }

  single {
    EnterprisePluginDownloadUrlResolver()
  }

  single {
    EnterpriseRestartNotificationPayloadComposer(get())
  }

  single {
    EnterpriseIntelliJToolRestartNotifier(get(), get())
  }
  single {
    EnterpriseIntelliJToolRestarter(get(), get(), get())
  }

  single {
    EnterpriseSettingsControlIntervalsProvider(get())
  }

  single {
    EnterpriseToolSettingsConfiguratorFactory(get(), get(), get(), get(), get(), get(), get(), get())
  }

  single {
    // One of two definitions bound to EnterpriseForcedSettingsChecker, with the Toolbox checker
    // below; a getAll of that interface returns both.
    EnterpriseToolForcedSettingsChecker(get(), get(), get(), get(), get(), get())
  } bind EnterpriseForcedSettingsChecker::class

  single {
    EnterpriseSettingsRefresher(get(), get(), get(), get(), get(), get(), get())
  }

  single {
    EnterpriseToolInstaller(get(), get(), get(), get(), get())
  }

  single {
    // The file path comes from the "autoInstalledToolsCache" qualifier defined near the end of
    // this module.
    EnterpriseAutoInstalledToolsCache(get(), get(qualifier = named("autoInstalledToolsCache")))
  }

  single {
    EnterpriseToolboxSupportedVersionProvider(get(), get())
  }

  single {
    EnterpriseToolboxVersionController(get(), get(), get(), get())
  }

  single {
    // Receives every CustomVmOptionHandlingStrategy; in this module that is only the Xmx strategy
    // below, and a new strategy takes effect once bound to that interface.
    EnterpriseVmOptionsPreprocessor(getAll<CustomVmOptionHandlingStrategy>())
  }

  single {
    XmxNotLessThanVmOptionHandlingStrategy()
  } bind CustomVmOptionHandlingStrategy::class

  single {
    // One instance under three interfaces, so the settings it manages, the settings it provides
    // and the settings it reports as locked all come from the same state.
    EnterpriseToolboxSettingsManagerImpl(get(), get(), get(), get())
  } binds arrayOf(
    EnterpriseToolboxSettingsManager::class,
    EnterpriseToolboxSettingsProvider::class,
    LockedSettingsContributor::class
  )

  single {
    // The second EnterpriseForcedSettingsChecker, so consumers of all checkers cover tools and
    // Toolbox alike.
    EnterpriseToolboxForcedSettingsChecker(get(), get())
  } bind EnterpriseForcedSettingsChecker::class

  single {
    // Persists to the path under the "toolboxSettingsStorage" qualifier.
    EnterpriseToolboxSettingsStorage(get(), get(qualifier = named("toolboxSettingsStorage")))
  }

  // Base folder for enterprise state; for a data location D the path is D/enterprise, and the
  // cache and storage files below resolve inside it.
  single(named("enterpriseDirectory")) {
    get<WellKnownPaths>().toolboxDataLocation.resolve("enterprise")
  }

  single(named("autoInstalledToolsCache")) {
    // For example D/enterprise/auto-installed-tools.json.
    get<Path>(named("enterpriseDirectory")).resolve("auto-installed-tools.json")
  }

  single(named("toolboxSettingsStorage")) {
    get<Path>(named("enterpriseDirectory")).resolve("toolbox-settings.json")
  }

  // Unlike the JSON files above, the two VS Code cache paths carry no extension.
  single(named("vsCodeAppliedSettings")) { get<Path>(named("enterpriseDirectory")).resolve("vsCodeAppliedSettings") }
  single(named("autoInstalledExtensions")) { get<Path>(named("enterpriseDirectory")).resolve("autoInstalledExtensions") }
}

/**
 * createdAtStart makes these singletons build when Koin starts, pulling in any lazy definitions
 * they depend on at that moment.
 */
private val eagerEnterpriseModule: Module = module(createdAtStart = true) {
  single {
    EnterpriseOnAuthStateChangeSetup(get(), get(), get(), get(), get())
  }

  single {
    // The fourth argument gathers all instances of its type; the rest resolve to single
    // definitions.
    EnterpriseSettingsController(get(), get(), get(), getAll(), get(), get())
  }
}

/**
 * The one public module; loading it brings in both the lazy and eager definitions, which resolve
 * each other from the same container.
 */
val enterpriseModule = module {
  includes(lazyEnterpriseModule)
  includes(eagerEnterpriseModule)
}
