/*
 * Renders the tool's "update to" setting as a radio group inside a row, indented 20 dp. Each entry
 * of settings.updateToOptions becomes one item with a title and subtitle built from that option.
 * The current choice is read from settings.selectedUpdateToOption, and changes are passed to an
 * UpdateToSelectionHandler built around the model.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.InstalledToolSettingsViewState
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem

// Content of the "update to" settings field: one radio item per update option, keyed by its order.
@Composable
internal fun RowScope.UpdateToRadioField(
  settings: InstalledToolSettingsViewState,
  model: InstalledToolMetaViewModel
) {
  // The items are rebuilt from the options list on every recomposition, so the group always
  // mirrors the current settings state.
  RadioButtonGroup(items = settings.updateToOptions.map { option ->
                     RadioItem(
                       value = option.order,
                       title = { UpdateOptionTitle(option) },
                       subtitle = { UpdateOptionSubtitle(option) },
                     )
                   },
                   selectedValue = settings.selectedUpdateToOption,
                   modifier = Modifier.padding(start = 20.dp),
                   onValueChange = UpdateToSelectionHandler(model))
}
