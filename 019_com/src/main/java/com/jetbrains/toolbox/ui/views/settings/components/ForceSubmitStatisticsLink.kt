/*
 * Renders a link inside a row that calls forceSubmitStatistics on the given internal settings
 * model each time it is clicked.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Link

@Composable
fun RowScope.ForceSubmitStatisticsLink(model: SettingsViewModel.Internal) {
    Link("Force submit statistics", onClick = model::forceSubmitStatistics)
}
