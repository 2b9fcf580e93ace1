/*
 * Forwards a change of the instant rollback setting to the view model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

private fun onInstantRollbackChange(
    model: SettingsViewModel.Tools,
    enabled: Boolean
) {
	model.onInstantRollbackChange(enabled)
}
