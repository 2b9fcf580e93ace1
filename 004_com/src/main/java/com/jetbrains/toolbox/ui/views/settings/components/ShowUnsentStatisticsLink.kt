/*
 * Renders a link in a row that calls showUnsentStatistics on the given internal settings model
 * when clicked.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Link

@Composable
fun RowScope.ShowUnsentStatisticsLink(model: SettingsViewModel.Internal) {
    // Keyed on model, so the bound reference is reused across recompositions until the model
    // changes.
    val onClick = remember(model) { model::showUnsentStatistics }
    Link("Show unsent statistics…", onClick = onClick)
}
