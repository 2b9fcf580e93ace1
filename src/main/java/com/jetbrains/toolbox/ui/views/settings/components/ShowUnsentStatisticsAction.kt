/*
 * Callable action whose each invoke asks the held internal settings model to show unsent
 * statistics.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class ShowUnsentStatisticsAction(
    private val model: SettingsViewModel.Internal
) : () -> Unit {
    override fun invoke() {
        model.showUnsentStatistics()
    }
}
