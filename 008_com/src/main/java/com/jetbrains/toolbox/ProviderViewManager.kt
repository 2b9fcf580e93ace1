package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface ProviderViewManager {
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
}
