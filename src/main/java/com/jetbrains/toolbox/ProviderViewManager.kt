/*
 * Declares the contract through which view code reaches dev environment providers: a live list of
 * environments, a lookup of static provider data, and factories that build view models for the
 * provider selector, one provider, the provider list, one environment and bandwidth usage. Several
 * factories take the coroutine scope the returned model runs in, so callers own that scope's
 * lifetime.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentBandwidthUsageViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface ProviderViewManager {
    /**
     * As a StateFlow it always holds a current list, which a new collector receives at once before
     * later updates.
     */
    val environments: StateFlow<List<DevEnvironment>>

    /** Null when no provider has this id. */
    fun providerStaticData(providerId: DevEnvironmentProviderId): ProviderStaticData?

    fun providerSelector(coroutineScope: CoroutineScope): ProviderSelectorViewModel

    /** Null when no provider has this id. */
    suspend fun providerView(
        providerId: DevEnvironmentProviderId,
        coroutineScope: CoroutineScope,
        refreshFlow: SharedFlow<Boolean>? = null,
        initialExpanded: UIEvent.GatewayNewEnvFormExpansion = UIEvent.GatewayNewEnvFormExpansion.NotExpanded,
        computationScope: CoroutineScope,
    ): DevEnvironmentProviderViewModel?

    fun providersListView(): ProvidersListViewModel

    /**
     * Unlike providerView, the return type is not nullable, so no null result marks an unknown id
     * here.
     */
    suspend fun environmentView(devEnvironmentId: DevEnvironmentId, coroutineScope: CoroutineScope): DevEnvironmentViewModel

    /** Null while the bandwidth display is off in the internal settings. */
    fun settingsGatedBandwidthModel(transportStats: Flow<TransportStatistics>): Flow<RemoteEnvironmentBandwidthUsageViewState?>
}
