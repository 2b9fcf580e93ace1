/*
 * Acts as a toggle callback that forwards each new checked value unchanged to the model's tools
 * freeze detection setting.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class ToolsFreezesHandler(
    private val model: SettingsViewModel.Internal,
) : (Boolean) -> Unit {
    override fun invoke(newChecked: Boolean) {
        model.onDetectToolsFreezesChange(newChecked)
    }
}
