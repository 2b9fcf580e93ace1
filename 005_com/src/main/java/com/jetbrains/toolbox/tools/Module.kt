package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.logs.ToolLogCollectorImpl
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.UnknownExtension
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProviderImpl
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.AvailableToolProviderImpl

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.serialization.KSerializer

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.core.scope.get
import org.koin.core.scope.getAll
import org.koin.core.scope.getOrNull

/**
 * A fresh one-minute SimpleRateLimiter is built on each call, so handlers created here never share
 * limiter state.
 */
private fun Scope.createProtocolHandler(parameters: ParametersHolder): ToolManagerProtocolHandler = with(this) {
    ToolManagerProtocolHandler(
        launcher = get(),
        toolManagerModel = get<ToolManager>().model,
        availableToolsState = get<AvailableToolProvider>().state,
        projectManager = get(),
        initialRateLimiter = SimpleRateLimiter(
            period = 1.toDuration(DurationUnit.MINUTES)
        ),
        statisticsLogger = get<StatisticsManager>().logger,
        toolProcessManager = get(),
        stationServicesClientProvider = get(),
    )
}

/**
 * The two different qualifiers need separate definitions. Plain get fails if either name is not
 * registered.
 */
private fun Scope.createImageManager(parameters: ParametersHolder): ImageManager = with(this) {
    ImageManagerImpl(
        fileSystem = get(),
        osTemporaryDirectory = get(named("imageCacheDir")),
        osTemporaryDirectoryCache = get(named("imageCache")),
        exitTrigger = get(),
        mainCoroutineScope = get()
    )
}

/**
 * getAll gathers every registered tool source and updater. Registering none yields empty lists,
 * not a resolution error.
 */
private fun Scope.createAvailableToolProvider(parameters: ParametersHolder): AvailableToolProvider = with(this) {
    AvailableToolProviderImpl(
        feedProvider = get(),
        toolSources = getAll(),
        updaters = getAll(),
        imageManager = get(),
        clock = get(),
        mainCoroutineScope = get()
    )
}

private fun Scope.createAvailableSubscriptionsProvider(parameters: ParametersHolder): AvailableSubscriptionsProvider = with(this) {
    AvailableSubscriptionsProviderImpl(
        feedProvider = get(),
        imageManager = get(),
        mainCoroutineScope = get()
    )
}

private fun Scope.createUnknownExtensionSerializer(parameters: ParametersHolder): KSerializer<UnknownExtension> = with(this) {
    UnknownExtension.serializer()
}

private fun Scope.createBackupDirectoryCleaner(parameters: ParametersHolder): BackupDirectoryCleaner = with(this) {
    BackupDirectoryCleaner(
        fileSystem = get(),
        clock = get(),
        settings = get<SettingsManager>().settings
    )
}

/**
 * Observes the same state flow the protocol handler reads, so both see one provider's tool list.
 */
private fun Scope.createToolIconRefresher(parameters: ParametersHolder): ToolIconRefresher = with(this) {
    ToolIconRefresher(
        imageManager = get(),
        fileSystem = get(),
        availableToolsStateFlow = get<AvailableToolProvider>().state,
    )
}

private fun Scope.createIntelliJToolLogCollector(parameters: ParametersHolder): ToolLogCollector = with(this) {
    // getOrNull makes each collector optional, and listOfNotNull drops the ones not registered. If
    // neither is registered, the collector gets an empty list instead of failing to resolve. Fleet
    // comes first, then the IntelliJ collector.
    val collectors = listOfNotNull(
        getOrNull<ToolSpecificLogCollector>(named("fleetLogCollector")),
        getOrNull<ToolSpecificLogCollector>(named("intelliJLogCollector"))
    )
    ToolLogCollectorImpl(collectors)
}

private fun Scope.createJbClientToolLogCollector(parameters: ParametersHolder): ToolLogCollector = with(this) {
    // Same rule as the IntelliJ variant: missing collectors are skipped, Fleet comes first, and
    // the list may be empty.
    val collectors = listOfNotNull(
        getOrNull<ToolSpecificLogCollector>(named("fleetLogCollector")),
        getOrNull<ToolSpecificLogCollector>(named("jbclientLogCollector"))
    )
    ToolLogCollectorImpl(collectors)
}
