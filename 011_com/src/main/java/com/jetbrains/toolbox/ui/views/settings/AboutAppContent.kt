package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

/**
 * Reads selfUpdates.value during composition, so this recomposes whenever the self-update state
 * changes.
 */
@Composable
internal fun AboutAppContent(selfUpdates: State<SelfUpdateViewState>, aboutModel: SettingsViewModel.About) {
    AboutApp(selfUpdates.value, aboutModel)
}
