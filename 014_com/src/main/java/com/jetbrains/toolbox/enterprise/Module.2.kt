/*
 * Declares a lazily loaded Koin module that wires the enterprise components as singletons: the
 * restart notifier and restarter, settings refresh and forced-settings checks, tool
 * auto-installation, Toolbox version control and VM option preprocessing. Each definition gets its
 * collaborators with get() when it is first requested. Because of that, the order of definitions
 * inside the block does not matter. Two disk caches come from the same cache manager factory, each
 * under its own named Path and with an empty list as default. VM option strategies are collected
 * by interface through getAll, which is why the Xmx strategy is bound to that interface.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseRestartNotificationPayloadComposer
import com.jetbrains.toolbox.enterprise.notifications.HttpUtilsConnector
import com.jetbrains.toolbox.enterprise.rest.AutoInstalledToolV2
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.rest.ServiceV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsRefresher
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManager
import com.jetbrains.toolbox.enterprise.tools.EnterpriseAutoInstalledToolsCache
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.enterprise.vmoptions.CustomVmOptionHandlingStrategy
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsPreprocessor
import com.jetbrains.toolbox.enterprise.vmoptions.XmxNotLessThanVmOptionHandlingStrategy
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer
import name.kropp.kotlinx.gettext.I18n
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.lazyModule

/**
 * Wrapping the definitions in lazyModule means the block runs when Koin loads the module, not when
 * this function is called.
 */
fun lazyEnterpriseModule() = lazyModule {
    single<EnterpriseRestartNotificationPayloadComposer>() {
        EnterpriseRestartNotificationPayloadComposer(i18n = get<I18n>())
    }

    // The payload composer comes from the definition above. The HTTP connector, address provider
    // and running-status checker have no definition here, so get throws at creation unless another
    // loaded module provides them.
    single<EnterpriseIntelliJToolRestartNotifier>() {
        EnterpriseIntelliJToolRestartNotifier(
            localAddressInfoProvider = get<IntelliJLocalAddressInfoProvider>(),
            httpConnector = get<HttpUtilsConnector>(),
            runningStatusChecker = get<ToolRunningStatusChecker>(),
            payloadComposer = get<EnterpriseRestartNotificationPayloadComposer>()
        )
    }
    // The restarter gets the same notifier singleton as any other consumer, so notification state
    // is not split across instances.
    single<EnterpriseIntelliJToolRestarter>() {
        EnterpriseIntelliJToolRestarter(
        notifier = get<EnterpriseIntelliJToolRestartNotifier>(),
        processRunner = get<ProcessRunner>(),
        processLauncher = get<ProcessLauncher>()
    )
    }

    single<EnterpriseSettingsControlIntervalsProvider>() {
        EnterpriseSettingsControlIntervalsProvider(
        enterpriseToolboxSettingsProvider = get<EnterpriseToolboxSettingsProvider>()
    )
    }

    single<EnterpriseToolForcedSettingsChecker>() {
        EnterpriseToolForcedSettingsChecker(
        toolManager = get<ToolManager<*>>(),
        enterpriseToolsReconfigurator = get<EnterpriseToolsReconfigurator>()
    )
    }

    // The generic argument, the serializer and the default must all describe List<ServiceV2>, or
    // the factory builds a cache that cannot read or write its own data.
    single<EnterpriseServiceCache>() {
        EnterpriseServiceCache(
            cacheManager = get<EnterpriseCacheManagerFactory>().create<List<ServiceV2>>(
                cacheDir = get<Path>(named("enterpriseServices")),
                serializer = ListSerializer(ServiceV2.serializer()),
                default = emptyList()
            )
        )
    }

    // This receives the same EnterpriseServiceCache instance that is passed to
    // EnterpriseSettingsRefresher below.
    single<EnterpriseFusAssistantProvider>() {
        EnterpriseFusAssistantProvider(enterpriseServiceCache = get<EnterpriseServiceCache>())
    }

    // This has the widest dependency set in the module. The first request for it also creates the
    // installer, version controller, supported version provider and service cache if they do not
    // exist yet. Through the installer, it creates the auto-installed tools cache too. A
    // dependency cycle among these would fail at that moment.
    single<EnterpriseSettingsRefresher>() {
        EnterpriseSettingsRefresher(
        accountManager = get<AccountManager>(),
        toolManager = get<ToolManager<*>>(),
        enterpriseConfigManager = get<EnterpriseConfigManager>(),
        enterpriseToolOptionsProvider = get<EnterpriseToolOptionsProvider>(),
        supportedVersionProvider = get<EnterpriseToolboxSupportedVersionProvider>(),
        enterpriseToolboxVersionController = get<EnterpriseToolboxVersionController>(),
        enterpriseToolboxSettingsManager = get<EnterpriseToolboxSettingsManager>(),
        enterpriseLicenseLimitStatusManager = get<EnterpriseLicenseLimitStatusManager>(),
        serviceCache = get<EnterpriseServiceCache>(),
        toolInstaller = get<EnterpriseToolInstaller>(),
        enterpriseToolsReconfigurator = get<EnterpriseToolsReconfigurator>(),
        coroutineScope = get<CoroutineScope>()
    )
    }

    // The installer and the refresher resolve their CoroutineScope from the same definition.
    single<EnterpriseToolInstaller>() {
        EnterpriseToolInstaller(
            toolManager = get<ToolManager<*>>(),
            availableToolProvider = get<AvailableToolProvider>(),
            autoInstalledToolsCache = get<EnterpriseAutoInstalledToolsCache>(),
            coroutineScope = get<CoroutineScope>(),
        )
    }

    // This cache uses a different named Path from the services cache, so the two lists are stored
    // in separate directories.
    single<EnterpriseAutoInstalledToolsCache>() {
        EnterpriseAutoInstalledToolsCache(
            cacheManager = get<EnterpriseCacheManagerFactory>().create<List<AutoInstalledToolV2>>(
                cacheDir = get<Path>(named("autoInstalledToolsCache")),
                serializer = ListSerializer(AutoInstalledToolV2.serializer()),
                default = emptyList()
            )
        )
    }

    single<EnterpriseToolboxSupportedVersionProvider>() {
        EnterpriseToolboxSupportedVersionProvider(
            downloader = get<DownloadManager>(),
            enterpriseConfigManager = get<EnterpriseConfigManager>()
        )
    }

    // Clock is taken from the container rather than fixed, so the time source is whatever Clock
    // definition is registered.
    single<EnterpriseToolboxVersionController>() {
        EnterpriseToolboxVersionController(
            toolManager = get<ToolManager<*>>(),
            toolboxSettingsManager = get<SettingsManager<*>>(),
            clock = get<Clock>(),
            toolboxVersionUpdateDialogPresenter = get<ToolboxVersionUpdateDialogPresenter>()
        )
    }

    single<EnterpriseVmOptionsPreprocessor>() {
        // getAll gathers every definition bound to CustomVmOptionHandlingStrategy when the
        // preprocessor is created. Strategies registered only under their own type are not
        // included.
        EnterpriseVmOptionsPreprocessor(customVmOptionHandlingStrategies = getAll<CustomVmOptionHandlingStrategy>())
    }

    // The bind below adds CustomVmOptionHandlingStrategy as a secondary type. Without it, getAll
    // above would not see this strategy.
    single<XmxNotLessThanVmOptionHandlingStrategy>() {
        XmxNotLessThanVmOptionHandlingStrategy()
    } bind CustomVmOptionHandlingStrategy::class
}
