/*
 * Acts as a toggle callback that passes each new checked value to the model's modern client
 * connection flow setting.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class ModernClientConnectionFlowHandler(
    private val model: SettingsViewModel.Internal,
) : (Boolean) -> Unit {
    override fun invoke(newChecked: Boolean) {
        model.onUseModernClientConnectionFlowChange(newChecked)
    }
}
