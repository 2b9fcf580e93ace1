/*
 * Wraps the Internal settings model as a (Boolean) -> Unit callback that passes each value to
 * onShowHiddenToolsChange.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

class InternalSectionShowHiddenToolsChange(
    private val model: SettingsViewModel.Internal
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        model.onShowHiddenToolsChange(value)
    }
}
