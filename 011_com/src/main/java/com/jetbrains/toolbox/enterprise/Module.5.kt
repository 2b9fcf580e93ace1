/*
 * Registers the enterprise components with the Koin dependency-injection container as singletons.
 * Each is built by default on its first request, with its constructor arguments filled by type
 * through get(). Several definitions are also exposed under shared interfaces such as
 * ProtocolHandler, EnterpriseForcedSettingsChecker or ToolConfigurator, so code that collects
 * every implementation of those types also receives the enterprise ones. A short chain of named
 * Path definitions derives the enterprise data directory, and the JSON files inside it, from
 * ToolboxPaths. The order of declarations does not matter, because a dependency is looked up only
 * when an instance is first created.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProvider
import com.jetbrains.toolbox.enterprise.fleet.EnterpriseFleetInfoFileEditor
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
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.LockedSettingsContributor
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

private val enterpriseSerializersModule = module {
}

// Enterprise services, handlers and settings providers, several of them bound to their interfaces.
val lazyEnterpriseModule = module {
  // includes merges the other module's definitions into this one, so loading lazyEnterpriseModule
  // alone is enough to load both.
  includes(enterpriseSerializersModule)
  // Each get() is resolved by type when this singleton is first created. If the container holds no
  // definition for a required type, creation fails at that moment rather than when the module is
  // loaded.
  single { ToolboxEnterpriseAccountProvider(get(), get()) }
  single { EnterpriseConfigManager(get(), get(), get()) }
  // One instance answers three lookups: its own class, EnterpriseInvitationManager and
  // ProtocolHandler. Every caller, whichever type it asks for, receives the same object.
  single { EnterpriseInvitationManagerImpl(get(), get(), get(), get()) }.binds(arrayOf(EnterpriseInvitationManager::class, ProtocolHandler::class))
  // This is one of three definitions here bound to ProtocolHandler, along with the invitation
  // manager and the reauthentication handler. Collecting that type with getAll returns each of
  // them.
  single { EnterpriseInstallPluginProtocolHandler(get(), get(), get(), get(), get(), get()) } bind ProtocolHandler::class
  single { EnterpriseReauthenticationProtocolHandler(get(), get()) } bind ProtocolHandler::class
  single { EnterpriseIntelliJAuthManager(get(), get()) }
  single { EnterpriseResetSettingsHandler(get(), get(), get()) } bind ResetToolSettingsHandler::class
  single { EnterpriseCustomHeaderContributor(get(), get()) } bind CustomHeaderContributor::class
  single { EnterprisePredefinedVmOptionsProvider(get(), get()) }
  single { EnterpriseVmOptionsChangesCalculator(get(), get()) }
  single { EnterpriseVmOptionsManager(get(), get(), get(), get(), get()) }
  single { EnterpriseDisabledPluginsChangesCalculator(get()) }
  single { EnterpriseDisabledPluginsManager(get(), get(), get(), get(), get()) }
  single { EnterprisePluginChannelDetector(get()) }
  single { EnterpriseRequiredPluginsManager(get(), get(), get(), get(), get()) }
  single { EnterprisePluginsBatchLoader(get(), get(), get(), get()) }
  single { EnterprisePluginInstallationManager(get(), get(), get(), get()) }
  single { EnterpriseNotificationManager(get(), get(), get(), get(), get(), get()) }
  single { EnterpriseToolOptionsProvider(get(), get(), get(), get()) }
  single { EnterpriseFeedFilterProvider(get(), get()) } bind FeedFilterProvider::class
  single { EnterprisePluginETagProvider(get(), get()) }
  single { EnterprisePluginInstaller(get(), get(), get(), get(), get()) }
  single { EnterprisePluginDownloadUrlResolver(get(), get()) }
  single { EnterpriseRestartNotificationPayloadComposer(get(), get()) }
  single { EnterpriseIntelliJToolRestartNotifier(get()) }
  single { EnterpriseIntelliJToolRestarter(get(), get()) }
  single { EnterpriseSettingsControlIntervalsProvider(get()) }
  // The tool-level checker shares EnterpriseForcedSettingsChecker with the Toolbox-level checker
  // defined further down. A lookup of all checkers therefore yields both.
  single { EnterpriseToolForcedSettingsChecker(get(), get()) } bind EnterpriseForcedSettingsChecker::class
  // Binding to ApplicationsRefreshStep adds the settings refresher to whatever set of refresh
  // steps is collected by that type.
  single { EnterpriseSettingsRefresher(get()) } bind ApplicationsRefreshStep::class
  single { EnterpriseToolInstaller(get(), get(), get(), get(), get(), get()) }
  single { EnterpriseAutoInstalledToolsCache(get(), get()) }
  single { EnterpriseToolboxSupportedVersionProvider(get(), get()) }
  single { EnterpriseToolboxVersionController(get(), get()) }
  // The preprocessor takes no dependencies, so creating it cannot fail on resolution.
  single { EnterpriseVmOptionsPreprocessor() }
  // The concrete class stays resolvable, and the strategy is also offered under the
  // CustomVmOptionHandlingStrategy interface.
  single { XmxNotLessThanVmOptionHandlingStrategy() } bind CustomVmOptionHandlingStrategy::class
  // A single instance stands behind three interfaces, so settings changed through
  // EnterpriseToolboxSettingsManager are the same object that EnterpriseToolboxSettingsProvider
  // and LockedSettingsContributor expose.
  single { EnterpriseToolboxSettingsManagerImpl(get(), get()) } binds arrayOf(EnterpriseToolboxSettingsManager::class, EnterpriseToolboxSettingsProvider::class, LockedSettingsContributor::class)
  // This is the second EnterpriseForcedSettingsChecker binding, covering Toolbox settings rather
  // than tool settings.
  single { EnterpriseToolboxForcedSettingsChecker(get(), get(), get(), get()) } bind EnterpriseForcedSettingsChecker::class
  single { EnterpriseToolboxSettingsStorage(get(), get()) }
  single { EnterprisePluginSubscriptionsPathResolver() }
  single { EnterprisePluginSubscriptionsCleaner(get()) }
  single { JoinTbeCommandHandler(get(), get()) }
  single { JoinCwmInTbeCommandHandler(get(), get(), get(), get(), get(), get()) }
  single { JoinPublicCwmCommandHandler(get(), get(), get(), get(), get(), get()) }
  single { EnterpriseToolConfigurationStepsFactory(get(), get()) }
  single { EnterpriseToolsReconfigurator(get(), get(), get()) }
  // The subscriptions importer, not EnterpriseToolInstaller, is the one bound to ToolInstaller.
  // EnterpriseToolInstaller is resolvable only by its own class.
  single { EnterprisePluginSubscriptionsImporter(get(), get(), get(), get()) } bind ToolInstaller::class
  single { EnterpriseLicenseLimitStatusManager(get(), get(), get(), get()) } bind EnterpriseLicenseLimitStatusProvider::class
  single { EnterpriseServerReachabilityChecker(get(), get()) }
  single { EnterpriseFleetInfoFileEditor(get()) }
  // The definition is registered under the IntelliJPluginVerifier type with the qualifier
  // "enterprise". It is reachable only through get<IntelliJPluginVerifier>(named("enterprise")). A
  // plain type lookup, or a lookup by EnterpriseIntelliJPluginVerifier, does not find it.
  single<IntelliJPluginVerifier>(named("enterprise")) { EnterpriseIntelliJPluginVerifier(get(), get()) }
  single { EnterpriseToolConfigurator(get(), get(), get(), get()) } bind ToolConfigurator::class
  // As with the verifier, only a lookup that passes this exact qualifier string reaches the
  // configurator.
  single<ToolReconfigurator>(named("disableEnterpriseModeConfigurator")) { DisableEnterpriseModeConfigurator(get(), get(), get(), get()) }
  single { EnterpriseToolTerminatorFactory(get()) }
  // okio's / operator appends a child segment. A plugins directory of /a/plugins yields
  // /a/plugins/enterprise, and all three files below sit in this directory, so changing it moves
  // them all.
  single<Path>(named("enterpriseDirectory")) { (get<ToolboxPaths>().applicationPluginsDir / "enterprise") }
  // The path is built from the named enterpriseDirectory definition. Continuing the example, it
  // gives /a/plugins/enterprise/autoInstalledTools.json. Consumers must request it with the
  // identical qualifier name.
  single<Path>(named("autoInstalledToolsCache")) { (get<Path>(named("enterpriseDirectory")) / "autoInstalledTools.json") }
  // The path gives the file name toolboxSettings.json inside the enterprise directory, under its
  // own qualifier.
  single<Path>(named("toolboxSettingsStorage")) { (get<Path>(named("enterpriseDirectory")) / "toolboxSettings.json") }
  // The path gives fleetInfo.json inside the same directory. Like the other Path entries, it is a
  // singleton, so the path is computed once, on first use.
  single<Path>(named("fleetInfo")) { (get<Path>(named("enterpriseDirectory")) / "fleetInfo.json") }
}
