/*
 * Shows a link whose click calls forceSubmitStatistics on the internal settings model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Link

private class ForceSubmitStatisticsLink(
    private val model: SettingsViewModel.Internal,
) {
    @Composable
    fun RowScope.Content(): Unit = Link(
        label = "Force submit statistics",
        onClick = remember(model) { model::forceSubmitStatistics },
    )
}
