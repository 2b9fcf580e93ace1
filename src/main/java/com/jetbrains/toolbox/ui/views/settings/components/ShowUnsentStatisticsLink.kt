/*
 * Renders a link whose click runs ShowUnsentStatisticsFunction, which calls the model's
 * showUnsentStatistics.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Link

/**
 * Link to show unsent statistics.
 */
internal class ShowUnsentStatisticsLink(
    private val model: SettingsViewModel.Internal,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Kept across recompositions and rebuilt only when model changes, so Link gets the same
        // handler instance.
        val onShowUnsentClick = remember(model) { ShowUnsentStatisticsFunction(model) }
        Link("Show unsent statistics…", onClick = onShowUnsentClick)
    }
}
