/*
 * Puts the settings tab inside an Island container. SettingsTabIsland hands all four arguments
 * unchanged to SettingsTabIslandContent, which relies on the BoxScope receiver of Island's content
 * lambda.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.decorations.HighlightTarget

/**
 * highlightedElement is a MutableState, so views further down can change which element is
 * highlighted; the two view models come as State holders.
 */
@Composable
fun SettingsTabIsland(
  environmentViewModel: DevEnvironmentViewModel,
  highlightedElement: MutableState<HighlightTarget>,
  settingsModel: State<SettingsViewModel>,
  selfUpdatesModel: State<SelfUpdateViewModel>
) {
  Island(modifier = Modifier, PaddingValues(), content = {
    SettingsTabIslandContent(
      environmentViewModel = environmentViewModel,
      highlightedElement = highlightedElement,
      settingsModel = settingsModel,
      selfUpdatesModel = selfUpdatesModel
    )
  })
}
