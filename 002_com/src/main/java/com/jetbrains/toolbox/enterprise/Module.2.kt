/*
 * Registers the enterprise dependency graph as a Koin module, wiring settings refresh,
 * forced-settings checks, license limits, automatic tool installation, Toolbox version control, VM
 * option preprocessing and plugin subscription cleanup. Each single is created the first time it
 * is requested, so definitions can refer to each other whatever their order here. Many enterprise
 * classes are also bound to shared interfaces, so callers that depend on those interfaces receive
 * these implementations. Components that start background work get the CoroutineScope redefined
 * here, which resolves to the scope qualified "persistent".
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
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
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

@JvmField
val lazyEnterpriseModule = module {
    // Static metadata with a single entry for the auto-installed tools.
    single { AutoInstalledToolsMetadata(listOf(StaticToolMetadata("pycharm-pro", "powertoys"))) }
    // A one-element set, so only this host counts as a public instance URL.
    single { setOf<PublicInstanceUrl>(PublicInstanceUrl("services.jetbrains.com")) }

    // These three definitions read the intervals from the provider singleton, so consumers can
    // inject an interval directly without depending on the provider.
    single { get<EnterpriseSettingsControlIntervalsProvider>().toolControlInterval }
    single { get<EnterpriseSettingsControlIntervalsProvider>().toolboxControlInterval }
    single { get<EnterpriseSettingsControlIntervalsProvider>().accountFetchInterval }
    remove<CoroutineScope>()
    // From here on, an unqualified request for CoroutineScope, from the installer or the Toolbox
    // settings manager for example, resolves to the scope qualified "persistent".
    single<CoroutineScope> { get<CoroutineScope>(named("persistent")) }
    // singleOf builds the checker by constructor injection, and bind lets it also be resolved as
    // LicenseLimitStatusChecker.
    singleOf(::EnterpriseLicenseLimitStatusChecker) bind LicenseLimitStatusChecker::class
    // LicenseLimitArbiter is not a separate object; it resolves to the
    // EnterpriseLicenseLimitStatusManager singleton, so both roles share that one instance's
    // state.
    single<LicenseLimitArbiter> { get<EnterpriseLicenseLimitStatusManager>() }


    // Restarting uses the notifier to tell the user and uses the process runner and launcher for
    // the restart itself.
    single {
        EnterpriseIntelliJToolRestarter(
            get<EnterpriseIntelliJToolRestartNotifier>(),
            get<ProcessRunner>(),
            get<ProcessLauncher>()
        )
    } bind IntelliJToolRestarter::class
    single { EnterpriseSettingsControlIntervalsProvider(get<EnterpriseToolboxSettingsProvider>()) }
    // Both this checker and the Toolbox-level one registered further down are bound to
    // EnterpriseForcedSettingsChecker, so collecting all instances of that interface yields both.
    single {
        EnterpriseToolForcedSettingsChecker(get<ToolManager>(), get<EnterpriseToolsReconfigurator>())
    } bind EnterpriseForcedSettingsChecker::class
    // The refresher takes the account, config, version, license, installer and reconfiguration
    // singletons, and it is what callers get when they request RefreshSettingsFacade.
    single {
        EnterpriseSettingsRefresher(
            get<AccountManager>(),
            get<ToolManager>(),
            get<EnterpriseConfigManager>(),
            get<EnterpriseToolOptionsProvider>(),
            get<EnterpriseToolboxSupportedVersionProvider>(),
            get<EnterpriseToolboxVersionController>(),
            get<EnterpriseToolboxSettingsManager>(),
            get<EnterpriseLicenseLimitStatusManager>(),
            get<EnterpriseToolInstaller>(),
            get<EnterpriseToolsReconfigurator>()
        )
    } bind RefreshSettingsFacade::class
    // The installer runs its work in the persistent-backed CoroutineScope and records installed
    // tools in the cache defined next.
    single {
        EnterpriseToolInstaller(
            get<ToolManager>(),
            get<AvailableToolProvider>(),
            get<EnterpriseAutoInstalledToolsCache>(),
            get<CoroutineScope>()
        )
    } bind AutoToolInstaller::class
    single {
        // The cache location is the Path registered under the qualifier "autoInstalledToolsCache".
        EnterpriseAutoInstalledToolsCache(get<FileSystem>(), get<Path>(named("autoInstalledToolsCache")))
    } bind AutoInstalledToolsCache::class
    single {
        EnterpriseToolboxSupportedVersionProvider(get<DownloadManager>(), get<EnterpriseConfigManager>())
    } bind ToolboxSupportedVersionProvider::class
    single {
        EnterpriseToolboxVersionController(
            get<ToolManager>(),
            get<SettingsManager>(),
            get<Clock>(),
            get<ToolboxVersionUpdateDialogPresenter>()
        )
    } bind ToolboxVersionControl::class
    // Collects every registered strategy, including the Xmx one below
    single { EnterpriseVmOptionsPreprocessor(getAll<CustomVmOptionHandlingStrategy>()) }
    // Binding to CustomVmOptionHandlingStrategy is what lets getAll include this strategy. Koin
    // resolves lazily, so it does not matter that this definition comes after the preprocessor.
    single { XmxNotLessThanVmOptionHandlingStrategy() } bind CustomVmOptionHandlingStrategy::class
    single {
        EnterpriseToolboxSettingsManagerImpl(
            get<AccountManager>(),
            get<SettingsManager>(),
            get<EnterpriseToolboxSettingsStorage>(),
            get<CoroutineScope>()
        )
    } bind EnterpriseToolboxSettingsManager::class
    single {
        EnterpriseToolboxForcedSettingsChecker(get<SettingsManager>(), get<EnterpriseToolboxSettingsProvider>())
    } bind EnterpriseForcedSettingsChecker::class
    // The storage location is the Path registered under the qualifier "toolboxSettingsStorage".
    single { EnterpriseToolboxSettingsStorage(get<FileSystem>(), get<Path>(named("toolboxSettingsStorage"))) }
    single { EnterprisePluginSubscriptionsPathResolver(get<IntellijDirectoriesPathResolver>()) }
    // The cleaner finds subscription files through the path resolver singleton above, which itself
    // builds on the IntelliJ directory resolver.
    single {
        EnterprisePluginSubscriptionsCleaner(get<FileSystem>(), get<EnterprisePluginSubscriptionsPathResolver>())
    }
}
