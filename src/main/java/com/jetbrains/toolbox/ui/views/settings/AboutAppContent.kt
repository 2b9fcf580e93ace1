package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

/**
 * The caller reads the self-update state during composition, so this recomposes whenever it
 * changes.
 */
@Composable
internal fun AboutTab(aboutModel: SettingsViewModel.About, selfUpdates: SelfUpdateViewState) {
    AboutApp(selfUpdates, aboutModel)
}
