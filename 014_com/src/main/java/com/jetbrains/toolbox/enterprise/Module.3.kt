/*
 * Builds the enterprise settings, plugin-subscription, join-command, tool-reconfiguration,
 * reachability and fleet-info objects by pulling their constructor arguments out of a Koin Scope.
 * Every function has the (Scope, ParametersHolder) shape of a Koin definition lambda, yet none
 * reads the parameters. Several functions ask the scope for types built by other functions here,
 * such as the storage, the subscriptions path resolver and the steps factory. Those types must be
 * registered in the same scope, because Koin's get throws when it finds no matching definition.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.fleet.EnterpriseFleetInfoFileEditor
import com.jetbrains.toolbox.enterprise.installCommand.JoinCwmInTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinPublicCwmCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolLoadedPluginsClient
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsImporter
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManagerImpl
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsStorage
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.plugins.IntelliJDisabledPluginsManager
import com.jetbrains.toolbox.jbclient.CodeWithMeJoinService
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

// Singleton definitions of the lazy enterprise module; each resolves its collaborators from the Koin scope.

private fun createEnterpriseToolboxSettingsManager(scope: Scope, params: ParametersHolder): EnterpriseToolboxSettingsManagerImpl =
  EnterpriseToolboxSettingsManagerImpl(
    scope.get<AccountManager>(),
    scope.get<SettingsManager>(),
    scope.get<EnterpriseToolboxSettingsStorage>(),
    scope.get<CoroutineScope>()
  )

/**
 * The checker takes the EnterpriseToolboxSettingsProvider type rather than the storage built
 * below, so whichever binding the scope holds for that provider is the one it receives.
 */
private fun createEnterpriseToolboxForcedSettingsChecker(scope: Scope, params: ParametersHolder): EnterpriseToolboxForcedSettingsChecker =
  EnterpriseToolboxForcedSettingsChecker(
    scope.get<SettingsManager>(),
    scope.get<EnterpriseToolboxSettingsProvider>()
  )

/**
 * Both this function and the fleet-info editor ask for an okio Path, so the named qualifier
 * decides which Path each one receives. Changing the string here would point the storage at
 * another Path binding, or would make get throw if no Path has that name.
 */
private fun createEnterpriseToolboxSettingsStorage(scope: Scope, params: ParametersHolder): EnterpriseToolboxSettingsStorage =
  EnterpriseToolboxSettingsStorage(
    scope.get<FileSystem>(),
    scope.get<Path>(named("toolboxSettingsStorage"))
  )

/**
 * The cleaner and the importer below both resolve this type from the scope rather than calling
 * this function directly.
 */
private fun createEnterprisePluginSubscriptionsPathResolver(scope: Scope, params: ParametersHolder): EnterprisePluginSubscriptionsPathResolver =
  EnterprisePluginSubscriptionsPathResolver(scope.get<IntellijDirectoriesPathResolver>())

/**
 * The cleaner receives the same two arguments as the importer, FileSystem and the path resolver,
 * but not EnterpriseConfigManager.
 */
private fun createEnterprisePluginSubscriptionsCleaner(scope: Scope, params: ParametersHolder): EnterprisePluginSubscriptionsCleaner =
  EnterprisePluginSubscriptionsCleaner(
    scope.get<FileSystem>(),
    scope.get<EnterprisePluginSubscriptionsPathResolver>()
  )

/**
 * The declared return type is the JoinTbeCommandHandler interface, while the object built is the
 * Impl class that depends only on the invitation manager.
 */
private fun createJoinTbeCommandHandler(scope: Scope, params: ParametersHolder): JoinTbeCommandHandler =
  JoinTbeCommandHandlerImpl(scope.get<EnterpriseInvitationManager>())

/**
 * Arguments are passed in constructor order. EnterpriseInvitationManager is also requested by the
 * JoinTbe handler, and CodeWithMeJoinService by the public join handler.
 */
private fun createJoinCwmInTbeCommandHandler(scope: Scope, params: ParametersHolder): JoinCwmInTbeCommandHandler =
  JoinCwmInTbeCommandHandlerImpl(
    scope.get<AccountManager>(),
    scope.get<UIGlobalState>(),
    scope.get<EnterpriseInvitationManager>(),
    scope.get<CodeWithMeJoinService>(),
    scope.get<DownloadManager>()
  )

/**
 * The only dependency is the join service, and the result is typed as its interface.
 */
private fun createJoinPublicCwmCommandHandler(scope: Scope, params: ParametersHolder): JoinPublicCwmCommandHandler =
  JoinPublicCwmCommandHandlerImpl(scope.get<CodeWithMeJoinService>())

/**
 * Resolving the steps factory also resolves EnterpriseConfigManager and
 * EnterpriseRequiredPluginsManager, which the reconfigurator requests again itself.
 */
private fun createEnterpriseToolConfigurationStepsFactory(scope: Scope, params: ParametersHolder): EnterpriseToolConfigurationStepsFactory =
  EnterpriseToolConfigurationStepsFactory(
    scope.get<FileSystem>(),
    scope.get<IntelliJDisabledPluginsManager>(),
    scope.get<EnterpriseVmOptionsManager>(),
    scope.get<EnterpriseConfigManager>(),
    scope.get<EnterpriseRequiredPluginsManager>()
  )

/**
 * Nine collaborators are resolved in constructor order. One of them is the steps factory, so
 * resolving this object also triggers that definition and its five dependencies.
 */
private fun createEnterpriseToolsReconfigurator(scope: Scope, params: ParametersHolder): EnterpriseToolsReconfigurator =
  EnterpriseToolsReconfigurator(
    scope.get<ToolManager>(),
    scope.get<LaunchRestrictionManager>(),
    scope.get<EnterpriseToolConfigurationStepsFactory>(),
    scope.get<EnterpriseToolTerminatorFactory>(),
    scope.get<EnterpriseDisabledPluginsChangesCalculator>(),
    scope.get<EnterpriseVmOptionsChangesCalculator>(),
    scope.get<EnterpriseRequiredPluginsManager>(),
    scope.get<EnterpriseConfigManager>(),
    scope.get<EnterpriseIntelliJToolLoadedPluginsClient>()
  )

/**
 * The importer matches the cleaner's FileSystem and path resolver and adds EnterpriseConfigManager
 * as a third argument.
 */
private fun createEnterprisePluginSubscriptionsImporter(scope: Scope, params: ParametersHolder): EnterprisePluginSubscriptionsImporter =
  EnterprisePluginSubscriptionsImporter(
    scope.get<FileSystem>(),
    scope.get<EnterprisePluginSubscriptionsPathResolver>(),
    scope.get<EnterpriseConfigManager>()
  )

/**
 * This manager is built with no dependencies, and both parameters go unused.
 */
private fun createEnterpriseLicenseLimitStatusManager(scope: Scope, params: ParametersHolder): EnterpriseLicenseLimitStatusManager =
  EnterpriseLicenseLimitStatusManager()

/**
 * The function returns the reachability-checker interface but builds the Impl class, whose only
 * input is the DownloadManager from the scope.
 */
private fun createEnterpriseServerReachabilityChecker(scope: Scope, params: ParametersHolder): EnterpriseServerReachabilityChecker =
  EnterpriseServerReachabilityCheckerImpl(scope.get<DownloadManager>())

/**
 * The "fleetInfo" qualifier keeps this Path separate from the settings-storage Path requested
 * above.
 */
private fun createEnterpriseFleetInfoFileEditor(scope: Scope, params: ParametersHolder): EnterpriseFleetInfoFileEditor =
  EnterpriseFleetInfoFileEditor(
    scope.get<FileSystem>(),
    scope.get<Path>(named("fleetInfo"))
  )
