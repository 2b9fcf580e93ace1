/*
 * Renders a row link whose click calls showUnsentStatistics on the given internal settings model;
 * nothing runs until it is clicked.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Link

@Composable
fun RowScope.ShowUnsentStatisticsLink(model: SettingsViewModel.Internal) {
    Link("Show unsent statistics…", onClick = model::showUnsentStatistics)
}
