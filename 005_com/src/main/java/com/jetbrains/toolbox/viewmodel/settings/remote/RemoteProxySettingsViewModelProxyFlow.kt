/*
 * Adapts a SettingsDto flow into a cold flow of proxy view states. Each collect call collects the
 * source once through a new RemoteProxySettingsViewModelProxyCollector, which converts every value
 * before handing it on.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RemoteProxySettingsViewModelProxyFlow(
    private val source: Flow<SettingsDto>,
    private val viewModel: RemoteProxySettingsViewModel
) : Flow<SettingsViewState.Proxy> {
    override suspend fun collect(collector: FlowCollector<SettingsViewState.Proxy>) =
        source.collect(RemoteProxySettingsViewModelProxyCollector(collector, viewModel))
}
