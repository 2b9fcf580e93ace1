/*
 * Renders a dropdown of the logging levels listed in the advanced state, each labelled by its
 * display name. The selected entry comes from the separately passed level argument rather than
 * from the state, and a choice is sent to a handler built from the model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.tinylog.Level

class LoggingLevelSelectContent(
    private val state: SettingsViewState.Advanced,
    private val level: Level,
    private val model: SettingsViewModel.Advanced
) {
    @Composable
    operator fun invoke() {
        Select(
            items = state.availableLoggingLevels.map {
                SelectItem(label = it.getDisplayName(), value = it)
            },
            onItemSelect = LoggingLevelChange(
                model = model
            ),
            selectedItem = level,
        )
    }
}
