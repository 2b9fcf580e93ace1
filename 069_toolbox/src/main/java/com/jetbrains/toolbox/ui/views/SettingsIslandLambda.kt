/*
 * Places the settings tab inside an Island with zero padding, as a callable composable object. It
 * stores the environment view model, the shared highlight state and two state holders, and invoke
 * forwards them to SettingsTab.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.decorations.HighlightTarget

internal class SettingsIslandLambda(
    val environmentViewModel: DevEnvironmentViewModel,
    val highlightedElement: MutableState<HighlightTarget>,
    val settingsModelState: State<SettingsViewModel>,
    val selfUpdatesModelState: State<SelfUpdateViewModel>,
) {
    @Composable
    operator fun invoke() {
        Island(padding = PaddingValues()) {
            // The self-update argument is the State wrapper rather than the unwrapped view model,
            // even though the parameter is named selfUpdatesViewModel.
            SettingsTab(
                environmentViewModel = environmentViewModel,
                highlightedElement = highlightedElement,
                settingsViewModelState = settingsModelState,
                selfUpdatesViewModel = selfUpdatesModelState,
            )
        }
    }
}
