/*
 * Builds the view models for dev environment providers and their environments, looking each one up
 * through DevEnvironmentManager and returning null or an unknown-environment model when the lookup
 * fails. It passes itself to the view models it creates as their providerViewManager. It also
 * keeps one application-scoped StateFlow holding the environments of every provider, rebuilt
 * whenever the provider list changes. It turns raw transport byte counters into per-second
 * bandwidth figures, emitted only while internal settings enable them.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.ProviderStaticData
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findEnvironment
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findProvider
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModelImpl
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModelImpl
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentBandwidthUsageViewState
import com.jetbrains.toolbox.viewmodel.UnknownDevEnvironmentViewModel
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.withContext

/**
 * applicationCoroutineScope is a plain constructor parameter, not a property; it is used only to
 * share the environments flow below.
 */
class ProviderViewManagerImpl(
    private val devEnvironmentManager: DevEnvironmentManager,
    private val pluginManager: PluginManager,
    private val snackbarManager: SnackbarManager,
    private val environmentVisibilityManager: EnvironmentVisibilityManager,
    private val i18nManager: I18nManager,
    private val settingsManager: SettingsManager,
    private val availableTools: AvailableToolsFacade,
    private val statisticsManager: StatisticsManager,
    private val clock: Clock,
    applicationCoroutineScope: CoroutineScope,
) : ProviderViewManager {

    override fun providersListView(): ProvidersListViewModel =
        ProvidersListViewModel(
            devEnvironmentManager = devEnvironmentManager,
            pluginManager = pluginManager,
        )

    override suspend fun providerView(
        providerId: DevEnvironmentProviderId,
        coroutineScope: CoroutineScope,
        refreshFlow: SharedFlow<Boolean>?,
        initialExpanded: UIEvent.GatewayNewEnvFormExpansion,
        uiCoroutineScope: CoroutineScope
    ): DevEnvironmentProviderViewModel? {
        // An unknown provider id yields null before any dispatcher switch, so callers must handle
        // a missing view.
        val provider = devEnvironmentManager.findProvider(providerId) ?: return null
        // Only the view model construction runs on Dispatchers.IO; the provider lookup above runs
        // on the caller's dispatcher.
        return withContext(Dispatchers.IO) {
            DevEnvironmentProviderViewModelImpl(
                provider = provider,
                applicationCoroutineScope = coroutineScope,
                snackbarManager = snackbarManager,
                i18nState = i18nManager.state,
                visibilityManager = environmentVisibilityManager,
                refreshFlow = refreshFlow,
                expandNewEnvironmentForm = initialExpanded,
                statisticsManager = statisticsManager,
                providerViewManager = this@ProviderViewManagerImpl,
                pluginManager = pluginManager,
                availableTools = availableTools,
                settings = settingsManager.settings,
                uiCoroutineScope = uiCoroutineScope,
            )
        }
    }

    /**
     * This is the non-suspending counterpart of providerView: it copies only the provider's name
     * and colours, and returns null for an unknown id.
     */
    override fun providerStaticData(providerId: DevEnvironmentProviderId): ProviderStaticData? {
        val provider = devEnvironmentManager.findProvider(providerId)
        return provider?.let {
            ProviderStaticData(
                providerId = providerId,
                name = it.name,
                backgroundColors = it.backgroundColors,
            )
        }
    }

    override suspend fun environmentView(
        devEnvironmentId: DevEnvironmentId,
        coroutineScope: CoroutineScope,
    ): DevEnvironmentViewModel {
        // A missing provider and a missing environment both give an
        // UnknownDevEnvironmentViewModel, so this method never returns null, unlike providerView.
        val provider = devEnvironmentManager.findProvider(devEnvironmentId.providerId)
        if (provider == null) {
            // Takes a snapshot of the i18n state via value, whereas providerView and
            // providerSelector receive the StateFlow itself.
            return UnknownDevEnvironmentViewModel(devEnvironmentId, i18nManager.state.value)
        }

        val environment = devEnvironmentManager.findEnvironment(devEnvironmentId)
        if (environment == null) {
            return UnknownDevEnvironmentViewModel(devEnvironmentId, i18nManager.state.value)
        }

        return withContext(Dispatchers.IO) {
            DevEnvironmentViewModelImpl(
                provider = provider,
                environment = environment,
                providerViewManager = this@ProviderViewManagerImpl,
                coroutineScope = coroutineScope,
                i18n = i18nManager.state.value,
            )
        }
    }

    override fun providerSelector(coroutineScope: CoroutineScope): ProviderSelectorViewModel {
        return ProviderSelectorViewModel(
            devEnvironmentManager = devEnvironmentManager,
            pluginManager = pluginManager,
            i18n = i18nManager.state,
            coroutineScope = coroutineScope
        )
    }

    /**
     * transformLatest cancels the previous combine whenever a new provider list arrives, so
     * providers that were removed stop contributing.
     */
    private val _environments = devEnvironmentManager.providers
        .transformLatest { providersList ->
            val work = if (providersList.isEmpty()) {
                // combine over zero flows completes without emitting, so an empty provider list
                // needs an explicit empty-list emission to clear old environments.
                flowOf(listOf())
            } else {
                // The result keeps provider order and then each provider's environment order. For
                // example, provider A with [e1, e2] and provider B with null give [e1, e2].
                combine(
                    *providersList
                        .map { it.environments.mapLatest { environments -> environments.orEmpty() } }
                        .toTypedArray()
                ) {
                    // The combine waits until every provider's flow has emitted once before
                    // producing a list.
                    it.asIterable().flatten()
                }
            }
            emitAll(work)
        }
        .stateIn(
            applicationCoroutineScope,
            SharingStarted.Lazily,
            initialValue = listOf()
        )
    override val environments: StateFlow<List<DevEnvironment>> = _environments



    /**
     * Emits null while internal settings or showBandwidthUsage are off; otherwise it emits rates
     * computed from the difference between successive statistics samples.
     */
    override fun settingsGatedBandwidthModel(transportStats: Flow<TransportStatistics>): Flow<RemoteEnvironmentBandwidthUsageViewState?> {
        // We want to filter transport statistics flow based on the visibility of the KPIs
        val resultStatsFlow = combine(
            transportStats,
            settingsManager.settings
        ) { statistics, settings ->
            if (settings.internal.enabled && settings.internal.showBandwidthUsage)
                statistics
            else
                null
        }
        // Instead of reacting to every statistics emission, the loop samples the latest value
        // about once a second.
        return channelFlow {
            // Eagerly starts collecting inside this channelFlow's scope, so value reflects the
            // newest statistics and stops with the collector.
            val statsFlow = resultStatsFlow.stateIn(this, SharingStarted.Eagerly, null)
            // The baseline is the current sample, or zeroed statistics when the feature is
            // disabled at the start.
            var lastStats = statsFlow.value ?: TransportStatistics()
            var lastUpdate: Instant = clock.now()
            var itemDownload = 0.0
            var itemUpload = 0.0
            while (true) {
                val stats = statsFlow.value
                val now = clock.now()
                // When gated off, it sends null once and then suspends until statistics reappear.
                // The baseline and timestamp are then reset, so the next rate covers only the time
                // since re-enabling.
                if (stats == null) {
                    itemDownload = 0.0
                    itemUpload = 0.0
                    send(null)
                    // Wait for a new value
                    lastStats = statsFlow.firstNotNull()
                    lastUpdate = clock.now()
                } else {
                    // Rates are byte deltas divided by elapsed seconds. For example, bytesSent
                    // going from 1000 to 3000 over 2 seconds gives an upSpeedBytes of 1000.
                    val differenceSeconds = (now - lastUpdate).toDouble(DurationUnit.SECONDS)
                    itemUpload = (stats.bytesSent - lastStats.bytesSent) / differenceSeconds
                    itemDownload = (stats.bytesReceived - lastStats.bytesReceived) / differenceSeconds
                    lastStats = stats
                    send(
                        RemoteEnvironmentBandwidthUsageViewState(
                            downSpeedBytes = itemDownload,
                            upSpeedBytes = itemUpload,
                            downBytesTotal = lastStats.bytesReceived.toDouble(),
                            upBytesTotal = lastStats.bytesSent.toDouble()
                        )
                    )
                }
                // The null branch already set lastUpdate after waiting, so it advances here only
                // after a real sample.
                if (stats != null) lastUpdate = now
                // show the bandwidth usage every second, so no need to be
                // fancy here
                delay(1.seconds)
            }
        }.distinctUntilChanged()
    }
}
