/*
 * Wraps the lorem text and its Restart and Collect logs links in an ErrorMessage.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.ErrorMessage

internal object KitchenSinkLoremError {
    @Composable
    fun RowScope.Content() {
        ErrorMessage {
            // with() puts the object in scope so its Content extension resolves.
            with(KitchenSinkLoremTextActions) { Content() }
        }
    }
}
