/*
 * Parameterless callback object that calls showUnsentStatistics on the held model each time it is
 * invoked.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class ShowUnsentStatisticsRef(
    private val model: SettingsViewModel.Internal
) : () -> Unit {
    override fun invoke() {
        model.showUnsentStatistics()
    }
}
