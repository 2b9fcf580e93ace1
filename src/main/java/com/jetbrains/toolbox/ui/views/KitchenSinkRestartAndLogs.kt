/*
 * Emits Restart and Collect logs links into the caller's row.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.crystal.Link

internal object KitchenSinkRestartAndLogs {
    @Composable
    fun RowScope.Content() {
        // remember reuses one handler lambda across recompositions, so Link receives an unchanged
        // onClick.
        val restart = remember { {} }
        Link(text = "Restart", onClick = restart)

        val collectLogs = remember { {} }
        Link(text = "Collect logs", onClick = collectLogs)
    }
}
