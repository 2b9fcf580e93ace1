/*
 * Turns each SettingsDto from an upstream flow into a SettingsViewState.Proxy and passes it to the
 * downstream collector. The proxy fields come from the dto's proxy, and the password and
 * connection fields get fixed values.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.flow.FlowCollector

internal class RemoteProxySettingsViewModelProxyCollector(
    private val downstream: FlowCollector<SettingsViewState.Proxy>,
    private val viewModel: RemoteProxySettingsViewModel
) : FlowCollector<SettingsDto> {
    /**
     * emit suspends until the downstream collector has taken the new state.
     */
    override suspend fun emit(value: SettingsDto) = downstream.emit(
        SettingsViewState.Proxy(
            allowedProxyTypes = SettingsViewState.Proxy.Type.entries,
            proxyType = viewModel.toProxyType(value.proxy.type),
            pacUrl = value.proxy.configurationUrl,
            host = value.proxy.host,
            port = if (value.proxy.port == 0) "" else value.proxy.port.toString(),
            username = value.proxy.username,
            password = "",
            hasPassword = true,
            changingPassword = false,
            connectionStatus = SettingsViewState.Proxy.ConnectionStatus.NotChecked
        )
    )
}
