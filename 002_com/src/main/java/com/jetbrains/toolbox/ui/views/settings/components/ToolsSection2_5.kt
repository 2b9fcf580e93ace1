/*
 * Passes a proposed install location to the view model's validator and returns its nullable result
 * unchanged.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

private fun validateInstallLocation(
    model: SettingsViewModel.Tools,
    location: String
): String? = model.validateInstallLocation(location)
