/*
 * Renders a dropdown of the HTTP logging verbosity options listed in the advanced state, each
 * labelled by its display name. The state's current verbosity is marked selected, and a picked
 * option is forwarded through a handler built from the model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem

class HttpLoggingSelectContent(
    private val state: SettingsViewState.Advanced,
    private val model: SettingsViewModel.Advanced
) {
    @Composable
    operator fun invoke() {
        Select(
            items = state.availableHttpLoggingVerbosity.map {
                SelectItem(label = it.getDisplayName(), value = it)
            },
            onItemSelect = HttpLoggingVerbosityChange(
                model = model
            ),
            selectedItem = state.httpLoggingVerbosity,
        )
    }
}
