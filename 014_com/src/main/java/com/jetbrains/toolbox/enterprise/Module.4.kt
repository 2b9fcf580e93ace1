/*
 * Registers singletons in a lazily loaded Koin module for plugin verification, loaded-plugin
 * notifications, tool configuration and cleanup, metrics, tool termination and the enterprise file
 * paths. Each single is built on first request and then shared, and its constructor arguments are
 * resolved from other definitions in the container. The path definitions form a chain: the
 * enterprise directory comes from WellKnownPaths, and each file path is resolved against that
 * directory through its qualifier.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactoryImpl
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseCleanupToolConfigurator
import com.jetbrains.toolbox.enterprise.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseDisabledPluginsCleanupStep
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseRequiredPluginsCleanupStep
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseVmOptionsCleanupStep
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolLoadedPluginsClient
import com.jetbrains.toolbox.enterprise.notifications.HttpUtilsConnector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagFetcher
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginVerifier
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.lazyModule

// Koin definitions for the enterprise services and for the JSON files kept under
// the enterprise directory. Each definition resolves its dependencies from the scope.
internal val lazyEnterpriseModule = lazyModule {
    // Bound under the IntelliJPluginVerifier interface, so a request for that interface gets this
    // enterprise verifier.
    single<IntelliJPluginVerifier> {
        EnterprisePluginVerifier(
            runtimeFileSystem = get(),
            intelliJFeedProvider = get<FeedProvider>(),
            enterpriseConfigManager = get()
        )
    }

    single<EnterpriseIntelliJToolLoadedPluginsClient> {
        // The three get() calls are positional, so each one's type is inferred from the matching
        // constructor parameter.
        EnterpriseIntelliJToolLoadedPluginsClient(get(), get(), get())
    }

    single<EnterprisePluginETagFetcher> {
        EnterprisePluginETagFetcher(get())
    }

    single<HttpUtilsConnector> {
        HttpUtilsConnector(get())
    }

    single<EnterpriseToolConfigurator> {
        EnterpriseToolConfigurator(
            accountManager = get(),
            enterpriseConfigManager = get(),
            enterpriseToolOptionsProvider = get(),
            enterpriseToolConfigurationStepsFactory = get(),
            enterpriseRequiredPluginsManager = get(),
            vmOptionsChangesCalculator = get(),
            enterpriseDisabledPluginsChangesCalculator = get(),
            iDESMetrics = get(),
            launchRestrictionManager = get(),
            toolManagerProvider = get()
        )
    }

    single<EnterpriseCacheManagerFactory> {
        EnterpriseCacheManagerFactoryImpl(cacheManagerFactory = get())
    }

    // The cleanup steps are built once, together with this singleton, and are held in this list
    // order; each step takes its own dependencies from the container.
    single<ToolReconfigurator> {
        EnterpriseCleanupToolConfigurator(
            enterpriseCleanupSteps = listOf<EnterpriseToolConfigurationStep>(
                EnterpriseDisabledPluginsCleanupStep(get()),
                EnterpriseRequiredPluginsCleanupStep(get(), get()),
                EnterpriseVmOptionsCleanupStep(get(), get())
            )
        )
    }

    // Registered by its concrete type, so Koin matches it only on requests for IDESMetricsImpl.
    single<IDESMetricsImpl> { IDESMetricsImpl(get(), get()) }

    single<EnterpriseToolTerminatorFactory> {
        // The get() calls inside createToolTerminator run on each call rather than at
        // registration, so every terminator shares the container's singletons and differs only in
        // the updates passed in.
        object : EnterpriseToolTerminatorFactory {
            override fun createToolTerminator(updates: EnterpriseToolUpdates): EnterpriseToolTerminator {
                return EnterpriseToolTerminator(
                    enterpriseIntelliJToolRestarter = get(),
                    toolManager = get(),
                    processLauncher = get(),
                    coroutineScope = get(),
                    enterpriseToolUpdates = updates
                )
            }
        }
    }

    // The qualifier tells this Path apart from the file paths below, which share its type. For
    // example, a data location of /data gives /data/enterprise.
    single(qualifier = named("enterpriseDirectory")) {
        get<WellKnownPaths>().toolboxDataLocation.resolve("enterprise")
    }

    single(qualifier = named("autoInstalledToolsFile")) {
        // Lookups must repeat the exact qualifier string; with /data as the data location this
        // gives /data/enterprise/auto-installed-tools.json.
        get<Path>(qualifier = named("enterpriseDirectory")).resolve("auto-installed-tools.json")
    }

    single(qualifier = named("feedFilterFile")) {
        get<Path>(qualifier = named("enterpriseDirectory")).resolve("feed-filter.json")
    }

    single(qualifier = named("toolboxSettingsFile")) {
        get<Path>(qualifier = named("enterpriseDirectory")).resolve("toolbox-settings.json")
    }

    single(qualifier = named("infoFile")) {
        get<Path>(qualifier = named("enterpriseDirectory")).resolve("info.json")
    }

    single(qualifier = named("serviceFile")) {
        get<Path>(qualifier = named("enterpriseDirectory")).resolve("services.json")
    }
}
