/*
 * Renders a link in a row that calls forceSubmitStatistics on the given internal settings model
 * when clicked.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Link

@Composable
fun RowScope.ForceSubmitStatisticsLink(model: SettingsViewModel.Internal) {
    // Keyed on model, so Link gets the same callback until a different model is passed.
    val onClick = remember(model) { model::forceSubmitStatistics }
    Link("Force submit statistics", onClick = onClick)
}
