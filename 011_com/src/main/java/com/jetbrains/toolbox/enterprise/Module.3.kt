/*
 * Registers the enterprise features with Koin. It builds an account menu group whose items depend
 * on isTbbInstallationAllowed, then adds singletons for the enterprise REST, settings, license,
 * invitation, tool-install, VM-option and plugin-subscription services, plus handlers for
 * command-line join commands. Each get() is resolved from the parameter type the constructor
 * expects, so the argument order follows each constructor, not this file. Some definitions are
 * found under a secondary interface through bind or single<T>, and some rely on named qualifiers
 * that must match definitions registered under the same strings.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.installCommand.JoinCwmInTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinPublicCwmCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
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
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsPreprocessor
import com.jetbrains.toolbox.enterprise.vmoptions.XmxNotLessThanVmOptionHandlingStrategy
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.jbclient.CodeWithMeJoinService
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module

// Koin definitions of the enterprise services, settings, install commands and VM option handlers.
val lazyEnterpriseModule = module {
  // The group has three items; its second slot is chosen by isTbbInstallationAllowed, and every
  // item gets the same cooldownMillis of 500.
  menu {
    group(EnterpriseAccountMenuGroup(get(), get())) {
      sectionItem(EnterpriseAboutMenuItem(get(), get(), get(), get(), get(), get(), get(), get()), cooldownMillis = 500)
      // When isTbbInstallationAllowed is true, the second slot is a flexibleItem that opens the
      // tools directory; when it is false, the slot is a sectionItem for editing account settings,
      // so only one of the two is ever added.
      if (isTbbInstallationAllowed) {
        flexibleItem(EnterpriseOpenToolsDirectoryMenuItem(get(), get(), get(), get(), get(), get(), get()), cooldownMillis = 500)
      }
      else {
        sectionItem(EnterpriseEditAccountSettingsMenuItem(get(), get(), get(), get(), get()), cooldownMillis = 500)
      }
      sectionItem(EnterpriseContactUsMenuItem(get(), get(), get(), get(), get()), cooldownMillis = 500)
    }
  }

  // Each single is built once, on its first lookup, and that same instance is then shared by every
  // consumer.
  single { EnterpriseRestService(get(), get(), get(), get(), get()) }
  single { EnterpriseUniqueUserIdStorage(get()) }
  single { EnterpriseSharedSettingsProvider() }
  single { EnterpriseToolOptionsProvider(get(), get(), get(), get(), get()) }
  single { EnterpriseIdeticalMigrationHelper(get(), get(), get(), get(), get(), get(), get()) }
  single { EnterpriseConfigManager(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
  single { EnterpriseInvitationManager(get(), get(), get(), get(), get(), get(), get(), get()) }
  single { EnterpriseErrorHandler() }
  single { EnterpriseActionForbidden(get(), get(), get()) }
  single { EnterpriseInvitationChecker(get(), get(), get(), get()) }
  single { EnterpriseLicenseLimitStatusManager(get(), get(), get(), get(), get()) }
  single { EnterpriseToolsReconfigurator(get(), get()) }
  // The qualifier keeps this File apart from the unqualified File it is derived from, which is the
  // parent of the "enterprise_license_limit_ignored" path. Consumers must request it with the
  // identical qualifier string.
  single(qualifier = named("enterpriseLicenseLimitIgnoresMigratedFile")) { get<File>().resolve("enterprise_license_limit_ignored") }

  // This checker is bound to ForcedSettingsChecker, as is the toolbox forced-settings checker
  // below, so a getAll lookup on ForcedSettingsChecker returns both.
  single { EnterpriseToolForcedSettingsChecker(get(), get()) } bind ForcedSettingsChecker::class

  single { EnterpriseSettingsRefresher(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
  single { EnterpriseToolInstaller(get(), get(), get(), get()) }
  // get(named("autoInstalledToolsCache")) throws on first resolution unless some module registers
  // a definition under exactly that name. The "toolboxSettingsStorage" lookup for the settings
  // storage below follows the same rule.
  single { EnterpriseAutoInstalledToolsCache(get(), get(named("autoInstalledToolsCache"))) }
  single { EnterpriseToolboxSupportedVersionProvider(get(), get()) }
  single { EnterpriseToolboxVersionController(get(), get(), get(), get()) }

  // getAll() passes a list of every definition matching the constructor's element type rather than
  // a single instance. If that element type is CustomVmOptionHandlingStrategy, a new strategy
  // bound to it is picked up without changing this line.
  single { EnterpriseVmOptionsPreprocessor(getAll()) } bind VmOptionsPreprocessor::class
  single { XmxNotLessThanVmOptionHandlingStrategy() } bind CustomVmOptionHandlingStrategy::class
  // bind adds the interface as a secondary type, so consumers can inject either
  // EnterpriseToolboxSettingsManager or the Impl class and get the same instance.
  single { EnterpriseToolboxSettingsManagerImpl(get(), get(), get(), get()) } bind EnterpriseToolboxSettingsManager::class
  single { EnterpriseToolboxForcedSettingsChecker(get(), get()) } bind ForcedSettingsChecker::class
  single { EnterpriseToolboxSettingsStorage(get(), get(named("toolboxSettingsStorage"))) }
  // Registered under PluginSubscriptionsPathResolver so that code depending only on that interface
  // receives the enterprise resolver.
  single { EnterprisePluginSubscriptionsPathResolver(get()) } bind PluginSubscriptionsPathResolver::class
  single { EnterprisePluginSubscriptionsCleaner(get(), get()) }

  // command line install startup actions
  single<JoinTbeCommandHandler> { JoinTbeCommandHandlerImpl(get()) }
  single<JoinCwmInTbeCommandHandler> { JoinCwmInTbeCommandHandlerImpl(get(), get(), get(), get(), get()) }
  single<JoinPublicCwmCommandHandler> { JoinPublicCwmCommandHandlerImpl(get()) }
}
