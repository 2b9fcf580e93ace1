/*
 * Renders the fixed text "Lorem ipsum" with the Restart and Collect logs links from
 * KitchenSinkRestartAndLogs as its actions in the content slot.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.MessageTextAndActions

internal object KitchenSinkLoremTextActions {
    @Composable
    fun RowScope.Content() {
        MessageTextAndActions(
            text = "Lorem ipsum",
            content = {
                with(KitchenSinkRestartAndLogs) { Content() }
            },
        )
    }
}
