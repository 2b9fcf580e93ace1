package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.ui.components.LoremIpsumSentences

internal object KitchenSinkTextActionsError {
    @Composable
    fun RowScope.Content() {
        // Shows the first lorem sentence with the error-variant links; first() throws if
        // LoremIpsumSentences is empty.
        MessageTextAndActions(
            text = LoremIpsumSentences.first(),
            content = {
                with(KitchenSinkRestartAndLogsError) { Content() }
            },
        )
    }
}
