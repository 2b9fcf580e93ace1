/*
 * Registers a Koin module of singletons for core services. Each entry is built by a private Scope
 * extension function that resolves its dependencies from the same container with get or getAll and
 * passes them to a concrete implementation. Koin creates a single once, when it is first resolved,
 * so side effects such as the temp directory cleanup in createFileUtils happen at that moment.
 * Several factories share the CoroutineScope resolved from the container.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.io.forceDeleteRecursively
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.SpaceServiceGenerator
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.managers.CacheManagerFactoryImpl
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.services.DataloreServiceGeneratorImpl
import com.jetbrains.toolbox.services.SpaceInstanceVerifier
import com.jetbrains.toolbox.services.SpaceServiceGeneratorImpl
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.DefaultDeserializer
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.serialization.DeserializationStrategy
import name.kropp.kotlinx.gettext.I18n
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/**
 * Each lambda forwards the ParametersHolder as it, but none of the factories below read it.
 */
val lazyCoreModule = module {
    // This entry is keyed by the concrete StatisticsManagerImpl type, so it answers
    // get<StatisticsManagerImpl>() rather than a lookup by interface.
    single<StatisticsManagerImpl> { createStatisticsManager(it) }

    single<EndUserAgreementManager> { createEndUserAgreementManager(it) }

    single<ServiceManager> { createServiceManager(it) }

    single<ExeIconProvider> { createExeIconProvider(it) }

    single<ApplicationsRefresher> { createApplicationsRefresher(it) }

    single<CacheManagerFactory> { createCacheManagerFactory(it) }

    single<FileUtils> { createFileUtils(it) }

    single<UIGlobalStateManager> { createUIGlobalStateManager(it) }

    single<HostResolver> { createHostResolver(it) }

    single<SpaceInstanceVerifier> { createSpaceInstanceVerifier(it) }

    single<SpaceServiceGenerator> { createSpaceServiceGenerator(it) }

    single<DataloreServiceGeneratorImpl> { createDataloreServiceGenerator(it) }
}

@Suppress("UNUSED_VARIABLE")
private fun Scope.createStatisticsManager(params: ParametersHolder): StatisticsManagerImpl {
    // All dependencies are resolved before the constructor call. A missing definition fails the
    // whole resolution of this singleton.
    val osIntegrationManager = this.get<OSIntegrationManager>()
    val settingsManager = this.get<SettingsManager>()
    val diskUsageManager = this.get<DiskUsageManager>()
    val projectManager = this.get<ProjectManager>()
    val toolLauncher = this.get<ToolLauncher>()
    val jetbrainsAnalytics = this.get<JetBrainsAnalytics>()
    val exitTrigger = this.get<ExitTrigger>()

    return StatisticsManagerImpl(
        osIntegrationManager,
        settingsManager,
        diskUsageManager,
        projectManager,
        toolLauncher,
        jetbrainsAnalytics,
        exitTrigger,
        this.get<CoroutineScope>(),
    )
}

@Suppress("UNUSED_VARIABLE")
private fun Scope.createEndUserAgreementManager(params: ParametersHolder): EndUserAgreementManager {
    val euaConfig = this.get<EuaConfig>()

    return EndUserAgreementManagerImpl(euaConfig, JavaPreferences)
}

@Suppress("UNUSED_VARIABLE")
private fun Scope.createServiceManager(params: ParametersHolder): ServiceManager {
    // getAll returns every definition bound to ServiceGenerator at resolution time. If none is
    // bound, it returns an empty list instead of failing.
    val serviceGenerators = this.getAll<ServiceGenerator>()
    val remoteApplicationAccess = this.get<RemoteApplicationsAccess>()
    val statisticsManager = this.get<StatisticsManager>()
    val backgroundTaskScheduler = this.get<BackgroundTaskScheduler>()

    return ServiceManagerImpl(
        serviceGenerators,
        remoteApplicationAccess,
        statisticsManager,
        backgroundTaskScheduler,
        this.get<CoroutineScope>(),
    )
}

@Suppress("UNUSED_VARIABLE")
private fun Scope.createExeIconProvider(params: ParametersHolder): ExeIconProvider {
    return ExeIconProviderImpl()
}

@Suppress("UNUSED_VARIABLE")
private fun Scope.createApplicationsRefresher(params: ParametersHolder): ApplicationsRefresher {
    val storageManager = this.get<StorageManager>()
    val clock = this.get<Clock>()
    // The feed step always runs first, followed by all other steps.
    val getSteps = {
        val allSteps = getAll<ApplicationsRefreshStep>()
        val feedStep = allSteps.first { it.id == ApplicationsRefreshStepId.FEED }
        listOf(feedStep) + allSteps.filterNot { it.id == feedStep.id }
    }
    val applicationScope = this.get<CoroutineScope>()
    val metrics = this.get<IDESMetrics>()

    // getSteps is passed as a lambda, so the step list is resolved from the scope each time the
    // refresher calls it. For steps [A, FEED, B] it yields [FEED, A, B]. The first call throws
    // NoSuchElementException if no step has the FEED id. filterNot also drops any other step that
    // shares that id.
    return ApplicationsRefresherImpl(storageManager, clock, getSteps, applicationScope, metrics)
}

@Suppress("UNUSED_VARIABLE")
private fun Scope.createCacheManagerFactory(params: ParametersHolder): CacheManagerFactory {
    val fileSystem = this.get<FileSystem>()
    val imageManager = this.get<ImageManager>()
    val wellKnownLocations = this.get<WellKnownPaths>()

    return CacheManagerFactoryImpl(fileSystem, imageManager, wellKnownLocations, this.get<CoroutineScope>())
}

@Suppress("UNUSED_VARIABLE")
private fun Scope.createFileUtils(params: ParametersHolder): FileUtils {
    val wellKnownLocations = this.get<WellKnownPaths>()

    // The temp directory lives under the toolbox cache location, and FileUtilsImpl receives this
    // path.
    val tempDirectoryPath = wellKnownLocations.toolboxCacheLocation.resolve("temp")

    // In install mode the directory is left alone. Otherwise its leftover contents are removed
    // when FileUtils is first resolved, which is before any caller can use the new instance.
    if (!get<CommandLine>().isInstallMode) {
        // Any Throwable from the deletion is logged and swallowed, so FileUtilsImpl is still
        // returned with the same path even if removal failed.
        try {
            Logger.debug("Removing temp directory '$tempDirectoryPath'")
            get<FileSystem>().forceDeleteRecursively(tempDirectoryPath)
        } catch (ex: Throwable) {
            Logger.error(ex, "Failed to remove '$tempDirectoryPath'")
        }
    }

    return FileUtilsImpl(tempDirectoryPath)
}

@Suppress("UNUSED_VARIABLE")
private fun Scope.createUIGlobalStateManager(params: ParametersHolder): UIGlobalStateManager {
    // Takes no dependencies, and as a single it yields one shared instance for the whole
    // container.
    return UIGlobalStateManager()
}

@Suppress("UNUSED_VARIABLE")
private fun Scope.createHostResolver(params: ParametersHolder): HostResolver {
    return HostResolver()
}

@Suppress("UNUSED_VARIABLE")
private fun Scope.createSpaceInstanceVerifier(params: ParametersHolder): SpaceInstanceVerifier {
    val downloaderManager = this.get<DownloadManager>()

    return SpaceInstanceVerifier(downloaderManager, this.get<I18n>())
}

@Suppress("UNUSED_VARIABLE")
private fun Scope.createSpaceServiceGenerator(params: ParametersHolder): SpaceServiceGenerator {
    val accountProvider = this.get<SpaceAccountProvider>()
    val spaceInstanceVerifier = this.get<SpaceInstanceVerifier>()
    val osIntegrationManager = this.get<OSIntegrationManager>()

    // SpaceInstanceVerifier is itself a single in this module, so this generator uses the same
    // verifier instance as any other consumer.
    return SpaceServiceGeneratorImpl(accountProvider, spaceInstanceVerifier, osIntegrationManager, this.get<CoroutineScope>())
}

@Suppress("UNUSED_VARIABLE", "unused")
private fun Scope.createDataloreServiceGenerator(params: ParametersHolder): DataloreServiceGeneratorImpl {
    val storageManager = this.get<StorageManager>()

    return DataloreServiceGeneratorImpl(storageManager, this.get<OSIntegrationManager>())
}

@Suppress("UNUSED_VARIABLE", "UNUSED_PARAMETER", "unused")
private fun Scope.extensionDeserializer1(key: String): DeserializationStrategy<*> {
    return get<DeserializationStrategy<*>>(named(DefaultDeserializer.Extension))
}

@Suppress("UNUSED_VARIABLE", "UNUSED_PARAMETER", "unused")
private fun Scope.extensionDeserializer2(key: String): DeserializationStrategy<*> {
    return get<DeserializationStrategy<*>>(named(DefaultDeserializer.Extension))
}
