/*
 * Adapts the model's showUnsentStatistics call into a no-argument function object usable as a
 * click handler.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class ShowUnsentStatisticsFunction(
    private val model: SettingsViewModel.Internal,
) : () -> Unit {
    override fun invoke() {
        model.showUnsentStatistics()
    }
}
