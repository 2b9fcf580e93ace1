/*
 * Wraps the settings fetch in an RPC-backed StateFlow. It passes the publishing scope and a bound
 * reference to a new RemoteAdvancedSettingsLoader's load to createRPCBackedStateFlow.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import com.jetbrains.toolbox.rpc.createRPCBackedStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

internal class RemoteAdvancedSettingsFlowLoader(
    private val publishCoroutineScope: CoroutineScope,
    private val viewModel: RemoteAdvancedSettingsViewModel
) {
    /**
     * Each call builds a fresh loader over the same view model.
     */
    suspend fun load(): StateFlow<SettingsDto> =
        createRPCBackedStateFlow(publishCoroutineScope, RemoteAdvancedSettingsLoader(viewModel)::load)
}
