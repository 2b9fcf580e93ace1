/*
 * Shows a sample message component with placeholder text and an empty actions slot, so no action
 * controls appear.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.MessageTextAndActions

internal object KitchenSinkMessageContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        MessageTextAndActions(
            "Lorem ipsum",
            actionsContent = {
            }
        )
    }
}
