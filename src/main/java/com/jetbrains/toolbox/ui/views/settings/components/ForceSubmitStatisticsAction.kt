package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

/**
 * Each invoke forwards to forceSubmitStatistics on the held receiver.
 */
internal class ForceSubmitStatisticsAction(
    private val receiver: SettingsViewModel.Internal
) : () -> Unit {
    override fun invoke() {
        receiver.forceSubmitStatistics()
    }
}
