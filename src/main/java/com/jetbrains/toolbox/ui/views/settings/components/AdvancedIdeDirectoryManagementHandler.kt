/*
 * Acts as a toggle callback that hands each new checked value to the model's advanced IDE
 * directory management change method.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class AdvancedIdeDirectoryManagementHandler(
    private val model: SettingsViewModel.Internal,
) : (Boolean) -> Unit {
    override fun invoke(newChecked: Boolean) {
        model.onAdvancedIDEDirectoryManagementChange(newChecked)
    }
}
