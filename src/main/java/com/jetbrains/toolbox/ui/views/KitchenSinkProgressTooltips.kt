/*
 * Renders eleven ProgressTooltips in a row, one per tenth from 0 to 1, then a Loader with default
 * arguments.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.ProgressTooltip
import org.jetbrains.crystal.Loader

internal object KitchenSinkProgressTooltips {
    @Composable
    fun RowScope.Content() {
        (0..10).forEach { progress ->
            val progressFloat = progress / 10f
            // Each step uses one float twice: progress 3 gives 0.3f for both the tooltip and the
            // Loader inside it.
            ProgressTooltip(
                progress = progressFloat,
                content = { KitchenSinkProgressLambda(progressFloat).Content() },
            )
        }

        Loader()
    }
}
