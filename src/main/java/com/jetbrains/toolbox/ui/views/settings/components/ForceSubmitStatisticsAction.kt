package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

/**
 * Each invoke forwards to forceSubmitStatistics on the held model.
 */
internal class ForceSubmitStatisticsAction(
    private val model: SettingsViewModel.Internal
) : () -> Unit {
    override fun invoke() {
        model.forceSubmitStatistics()
    }
}
