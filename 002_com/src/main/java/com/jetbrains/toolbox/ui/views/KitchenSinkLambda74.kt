package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.gateway.WarningMessage
import com.jetbrains.toolbox.ui.components.loremIpsumSentences

@Composable
fun RowScope.KitchenSinkLambda74() {
    // first() throws NoSuchElementException if loremIpsumSentences is empty; only the opening
    // sentence is shown.
    WarningMessage(loremIpsumSentences.first())
}
