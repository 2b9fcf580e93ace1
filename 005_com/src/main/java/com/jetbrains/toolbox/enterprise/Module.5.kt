/*
 * Registers enterprise components as singletons in a lazily loaded Koin module, so each is built
 * once, on first request, from dependencies the container resolves by type. Some constructor
 * arguments are looked up with the shared "general" qualifier or a named path, so matching
 * bindings must exist in a loaded module or resolution fails when the component is first
 * requested. Two caches are built through the cache manager factory, each given a path, a
 * serializer and a fallback value.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProvider
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProviderCache
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseRestartNotificationPayloadComposer
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManagerImpl
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProviderImpl
import com.jetbrains.toolbox.enterprise.rest.ServiceV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.ToolFilter
import kotlinx.serialization.builtins.ListSerializer
import org.koin.core.qualifier.named
import org.koin.dsl.lazyModule

/**
 * Qualifier shared by bindings that need the variant registered under "general" rather than the
 * unqualified binding of the same type.
 */
val general = named("general")


val lazyEnterpriseModule = lazyModule {

    // getAll() passes every registered instance compatible with the parameter type, so the manager
    // receives an empty list when none are registered.
    single {
        EnterpriseDisabledPluginsManager(
            getAll()
        )
    }

    // Bound to the interface type, so consumers must request EnterprisePluginInstallationManager
    // rather than the implementation class; etagProvider and pluginInstaller come from
    // "general"-qualified bindings.
    single<EnterprisePluginInstallationManager> {
        EnterprisePluginInstallationManagerImpl(
            fileSystem = get(),
            enterpriseConfigManager = get(),
            etagProvider = get(general),
            willBeDownloaded = getAll(),
            pluginInstaller = get(general)
        )
    }

    single {
        EnterpriseNotificationManager(clock = get())
    }

    single<EnterpriseToolOptionsProvider> {
        EnterpriseToolOptionsProviderImpl(
            downloadManager = get(),
            enterpriseConfigManager = get(),
            settingsProvider = get(),
            accountProvider = get(),
            availableToolProvider = get(),
            cache = get(),
        )
    }

    single {
        EnterpriseFeedFilterProvider(
            downloadManager = get(),
            enterpriseConfigManager = get(),
            enterpriseAccountProvider = get(),
            cache = get()
        )
    }

    // The fallback FeedFilter holds two ToolFilters over empty maps, an empty list and true, and
    // is what the cache supplies when it has no stored value.
    single {
        EnterpriseFeedFilterProviderCache(
            cache = get<EnterpriseCacheManagerFactory>()
                .create(
                    cachePath = get(named("feedFilterCache")),
                    serialization = FeedFilter.serializer(),
                    default = FeedFilter(ToolFilter(emptyMap()), ToolFilter(emptyMap()), emptyList(), true)
                )
        )
    }

    single {
        EnterprisePluginDownloadUrlResolver()
    }


    single {
        EnterpriseRestartNotificationPayloadComposer(
            i18n = get()
        )
    }
    single {
        EnterpriseIntelliJToolRestartNotifier(
            addressInfoProvider = get(),
            httpUtilsConnector = get(),
            toolRunningStatusChecker = get(),
            notificationPayloadComposer = get()
        )
    }

    // Takes the restart notifier registered just above; Koin resolves it when this singleton is
    // first created, so declaration order within the module does not matter.
    single {
        EnterpriseIntelliJToolRestarter(
            notifier = get(),
            processRunner = get(),
            processLauncher = get(),
        )
    }

    single {
        EnterpriseSettingsControlIntervalsProvider(toolboxSettingsProvider = get())
    }

    single {
        EnterpriseToolForcedSettingsChecker(
            toolManager = get(),
            channelOptionsReconfigurator = get(general),
            channelExtensionModifier = get(general)
        )
    }

    // Caches a list of ServiceV2 values at the path bound under "enterpriseServices", with an
    // empty list as the fallback value.
    single {
        EnterpriseServiceCache(
            cache = get<EnterpriseCacheManagerFactory>().create(
                cachePath = get(named("enterpriseServices")),
                serialization = ListSerializer(ServiceV2.serializer()),
                default = emptyList()
            )
        )
    }
}
