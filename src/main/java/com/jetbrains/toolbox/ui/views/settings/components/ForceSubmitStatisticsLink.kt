/*
 * Renders a link whose click runs ForceSubmitStatisticsFunction, which calls the model's
 * forceSubmitStatistics.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Link

/**
 * Link to force submit unsent statistics.
 */
internal class ForceSubmitStatisticsLink(
    private val model: SettingsViewModel.Internal,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Kept across recompositions and rebuilt only when model changes, so Link gets the same
        // handler instance.
        val onForceSubmitClick = remember(model) { ForceSubmitStatisticsFunction(model) }
        Link("Force submit statistics", onClick = onForceSubmitClick)
    }
}
