/*
 * Declares a lazily loaded Koin module that registers the enterprise services as singletons. Each
 * definition takes its constructor arguments from the container through get(). Dependencies not
 * declared in this block, such as the file system, HTTP manager, path resolvers and cache manager
 * factory, must come from definitions loaded alongside it. Koin builds a single the first time it
 * is requested, so the order of definitions does not matter: the batch loader can depend on the
 * ETag provider declared further down.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProvider
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProviderCache
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetectorImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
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
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.ToolFilter

import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.lazyModule

/**
 * lazyModule defers running this block until the module is loaded, so none of these definitions
 * can be resolved before that.
 */
val lazyEnterpriseModule = lazyModule {
    // singleOf fills every constructor parameter with get(). bind also exposes the same instance
    // under EnterpriseConfigManager, so callers asking for the interface and callers asking for
    // the implementation share one object.
    singleOf(::EnterpriseConfigManagerImpl) bind EnterpriseConfigManager::class
    // The single get() resolves by the type of the constructor parameter.
    single { EnterpriseDisabledPluginsChangesCalculator(get()) }
    single { EnterpriseDisabledPluginsManager(get()) }
    single<EnterprisePluginChannelDetector> {
        EnterprisePluginChannelDetectorImpl(
            fileSystem = get(),
            enterprisePluginSubscriptionsPathResolver = get()
        )
    }
    single<EnterpriseRequiredPluginsManager> {
        EnterpriseRequiredPluginsManager(
            fileSystem = get(),
            intellijDirectoriesPathResolver = get(),
            intellijPluginVersionDetector = get(),
            enterprisePluginsBatchLoader = get(),
            enterprisePluginInstaller = get(),
            enterprisePluginChannelDetector = get()
        )
    }

    // Registered only under its own class. The downloader is fetched with the "enterprise"
    // qualifier, so it receives that named definition rather than an unqualified one.
    single {
        EnterprisePluginsBatchLoader(
            availableToolProvider = get(),
            enterpriseConfigManager = get(),
            enterprisePluginETagProvider = get(),
            enterprisePluginDownloadUrlResolver = get(),
            enterprisePluginDownloader = get(named("enterprise")),
            enterprisePluginETagFetcher = get()
        )
    }
    // Unlike the batch loader, this downloader is requested without a qualifier, so it resolves
    // the unqualified definition of that type.
    single<EnterprisePluginInstallationManager> {
        EnterprisePluginInstallationManagerImpl(
            fileSystem = get(),
            enterpriseConfigManager = get(),
            enterprisePluginETagProvider = get(),
            enterprisePluginDownloader = get(),
            enterprisePluginInstaller = get()
        )
    }
    single<EnterpriseVmOptionsManager> {
        EnterpriseVmOptionsManager(
            delegate = get(),
            enterprisePredefinedVmOptionsProvider = get()
        )
    }
    // This one instance is shared with the plugin installer below.
    singleOf(::EnterpriseNotificationManager)
    single<EnterpriseToolOptionsProvider> {
        EnterpriseToolOptionsProviderImpl(
            httpManager = get(),
            enterpriseConfigManager = get(),
            enterpriseToolboxSettingsProvider = get(),
            toolboxEnterpriseAccountProvider = get(),
            availableToolProvider = get()
        )
    }
    // cacheManager is resolved by type. It cannot be the FeedFilter cache built inline below,
    // because that one is never registered on its own.
    single<EnterpriseFeedFilterProvider> {
        EnterpriseFeedFilterProvider(
            httpManager = get(),
            enterpriseConfigManager = get(),
            toolboxEnterpriseAccountProvider = get(),
            cacheManager = get()
        )
    }
    // The FeedFilter default passed to the factory has latest assumed enabled, empty IDE and
    // plugin filters, and no forbidden tools. The file path comes from the "feedFilterCache" named
    // definition.
    single<EnterpriseFeedFilterProviderCache> {
        EnterpriseFeedFilterProviderCache(
            get<EnterpriseCacheManagerFactory>().create<FeedFilter>(
                filePath = get(named("feedFilterCache")),
                serializationStrategy = FeedFilter.serializer(),
                defaultValue = FeedFilter(
                    assumeLatestEnabled = true,
                    filterByIdes = ToolFilter(emptyMap()),
                    filterByPlugins = ToolFilter(emptyMap()),
                    forbiddenToolsAndVersions = listOf()
                )
            )
        )
    }
    single<EnterprisePluginETagProvider> {
        EnterprisePluginETagProvider(
            fileSystem = get(),
            intellijDirectoriesPathResolver = get()
        )
    }
    single<EnterprisePluginInstaller> {
        EnterprisePluginInstaller(
            intellijPluginInstaller = get(),
            enterpriseNotificationManager = get()
        )
    }
    // Takes no dependencies and is constructed on first request.
    single<EnterprisePluginDownloadUrlResolver> { EnterprisePluginDownloadUrlResolver() }
}
