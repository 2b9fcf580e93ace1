/*
 * Hands a newly chosen install location to the view model and returns the string it gives back.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

private fun onInstallLocationChange(
    model: SettingsViewModel.Tools,
    newLocation: String
): String {
	return model.onInstallLocationChange(newLocation)
}
