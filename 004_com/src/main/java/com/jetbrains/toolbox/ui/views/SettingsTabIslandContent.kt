/*
 * Forwards the settings Island's arguments, with their names unchanged, to SettingsTab; the
 * function exists to be called within BoxScope.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.decorations.HighlightTarget

/**
 * The BoxScope receiver limits callers to a Box-like scope, such as Island's content lambda in
 * SettingsTabIsland.
 */
@Composable
fun BoxScope.SettingsTabIslandContent(
  environmentViewModel: DevEnvironmentViewModel,
  highlightedElement: MutableState<HighlightTarget>,
  settingsModel: State<SettingsViewModel>,
  selfUpdatesModel: State<SelfUpdateViewModel>
) {
  SettingsTab(
    environmentViewModel = environmentViewModel,
    highlightedElement = highlightedElement,
    settingsModel = settingsModel,
    selfUpdatesModel = selfUpdatesModel
  )
}
