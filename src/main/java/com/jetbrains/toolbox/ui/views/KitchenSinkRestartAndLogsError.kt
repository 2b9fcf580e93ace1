/*
 * Emits Restart and Collect logs links for KitchenSinkTextActionsError, matching
 * KitchenSinkRestartAndLogs.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.crystal.Link

internal object KitchenSinkRestartAndLogsError {
    @Composable
    fun RowScope.Content() {
        // Each handler is remembered so recomposition passes Link the same lambda.
        val restart = remember { {} }
        Link(text = "Restart", onClick = restart)

        val collectLogs = remember { {} }
        Link(text = "Collect logs", onClick = collectLogs)
    }
}
