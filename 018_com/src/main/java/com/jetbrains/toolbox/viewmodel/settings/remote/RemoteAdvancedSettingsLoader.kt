/*
 * Exposes one suspend call that returns the settings StateFlow obtained from the view model's
 * settings service.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import kotlinx.coroutines.flow.StateFlow

internal class RemoteAdvancedSettingsLoader(private val viewModel: RemoteAdvancedSettingsViewModel) {
    suspend fun load(): StateFlow<SettingsDto> = viewModel.settingsService.getSettings()
}
