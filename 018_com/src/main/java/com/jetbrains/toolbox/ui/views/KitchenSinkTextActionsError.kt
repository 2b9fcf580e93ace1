package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.ui.components.loremIpsumSentences

internal object KitchenSinkTextActionsError {
    @Composable
    fun RowScope.Content() {
        // Shows the first lorem sentence with the error-variant links; first() throws if
        // loremIpsumSentences is empty.
        MessageTextAndActions(
            text = loremIpsumSentences.first(),
            content = {
                with(KitchenSinkRestartAndLogsError) { Content() }
            },
        )
    }
}
